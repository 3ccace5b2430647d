/*
 * A shared text watcher that calls the stored func on every text change. The dialogs set func so
 * that typing clears an input's error.
 */
package com.zendania.targetscope

import android.text.Editable
import android.text.TextWatcher

object ClearEditTextError : TextWatcher {
    var func: (() -> Unit)? = null

    override fun afterTextChanged(text: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        func?.let{it()}
    }
}
