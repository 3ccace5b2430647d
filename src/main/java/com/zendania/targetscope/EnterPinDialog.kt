/*
 * Builds a PIN prompt whose ENTER button compares the typed text with the PIN saved in
 * GlobalConfigValues. A match passes the PIN to the callback and closes the dialog. A mismatch
 * shows "Incorrect PIN" on the input layout and sends "incorrect" to the callback. Typing again
 * clears that error through the shared ClearEditTextError watcher.
 */
package com.zendania.targetscope

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

object EnterPinDialog {

    fun getDialog(
        activity: Activity,
        context: Context,
        action: (String) -> Unit
    ): AlertDialog {
        val builder = AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
        val inflater: LayoutInflater = activity.layoutInflater;
        val dialogLayout: View = inflater.inflate(R.layout.set_pin_dialog, null)
        builder.setView(dialogLayout)
        // This replaces any func set by an earlier dialog, so the shared watcher now clears only
        // this layout's error.
        ClearEditTextError.func = { dialogLayout.findViewById<TextInputLayout>(R.id.pintextinputlayout).error = null }
        dialogLayout.findViewById<TextInputEditText>(R.id.pinedittext).addTextChangedListener(ClearEditTextError)


        dialogLayout.findViewById<TextInputEditText>(R.id.pinedittext).hint = "enter pin"
        builder.setPositiveButton("ENTER") { dialog, _ ->
            val pin = dialogLayout.findViewById<TextInputEditText>(R.id.pinedittext).text.toString()
            // The saved PIN is read fresh on each press, so a PIN changed elsewhere applies at
            // once.
            if(pin != GlobalConfigValues(context).pin) {
                dialogLayout.findViewById<TextInputLayout>(R.id.pintextinputlayout).error =
                    "Incorrect PIN"
                action("incorrect")
            } else {
                action(pin)
                dialog.dismiss()
            }
        }.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }.setTitle("Enter PIN to access settings")

        return builder.create()
    }
}
