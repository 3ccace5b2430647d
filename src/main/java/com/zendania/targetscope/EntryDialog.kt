/*
 * Builds a dialog that asks for a preset name, using the current name as the hint. SET passes the
 * typed name and the given position to the callback. An empty entry sets an error on the input
 * layout instead of calling back. Any exception while reading sets a generic error. Typing clears
 * the error through the shared ClearEditTextError watcher.
 */
package com.zendania.targetscope

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

object EntryDialog {

    fun getDialog(
        activity: Activity,
        context: Context,
        action: (String, Int) -> Unit,
        name: String,
        pos: Int
    ): AlertDialog {
        val builder = AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
        val inflater: LayoutInflater = activity.layoutInflater;
        val dialogLayout: View = inflater.inflate(R.layout.threshold_dialog, null)
        builder.setView(dialogLayout)
        ClearEditTextError.func = { dialogLayout.findViewById<TextInputLayout>(R.id.textinputlayout).error =
            null }
        dialogLayout.findViewById<TextInputEditText>(R.id.edittext).addTextChangedListener(ClearEditTextError)


        dialogLayout.findViewById<TextInputEditText>(R.id.edittext).hint = name
        builder.setPositiveButton("SET") { dialog, _ ->
            try {
                // This shadows the name parameter, so from here on name is the typed text, not the
                // hint.
                val name = dialogLayout.findViewById<TextInputEditText>(R.id.edittext).text.toString()
                if (name.length == 0) dialogLayout.findViewById<TextInputLayout>(R.id.textinputlayout).error =
                    "Please enter a valid name"
                else action(name, pos)
                // This runs whether or not the name was empty.
                dialog.dismiss()
            } catch (e: Exception) {
                dialogLayout.findViewById<TextInputLayout>(R.id.textinputlayout).error =
                    "invalid value"
            }
        }.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }.setTitle("Enter Preset Name")

        return builder.create()
    }
}
