/*
 * Builds a themed alert dialog that tells the user pinch zoom is available, with a single button
 * that only dismisses it.
 */
package com.zendania.targetscope

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

object PresetDialog {

    fun getDialog(activity : Activity, context: Context) : AlertDialog {
        // The passed context supplies the theme, while the activity only supplies the message
        // text.
        val builder = AlertDialog.Builder(context, R.style.MyAlertDialogStyle2)

        with (builder)
        {
            setNegativeButton("DISMISS"){ dialog , _ -> dialog.dismiss()}
            setTitle("Pinch Zoom Available")
            setMessage(activity.getString(R.string.instruction5))
        }

        return builder.create()
    }

}
