/*
 * Builds a yes/no confirmation dialog with the given title. Each button sends "yes" or "no" to the
 * callback and then closes the dialog.
 */
package com.zendania.targetscope

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

object ClearDialog {

    fun getDialog(
        activity: Activity,
        context: Context,
        action: (String) -> Unit,
        title: String
    ): AlertDialog {
        val dialog =
            AlertDialog.Builder(context).setPositiveButton("YES") { dialog, _ ->
                action("yes")
                dialog.dismiss()
            }.setNegativeButton("NO") { dialog, _ ->
                action("no")
                dialog.dismiss()
            }.setTitle(title).create()
        return dialog
    }
}
