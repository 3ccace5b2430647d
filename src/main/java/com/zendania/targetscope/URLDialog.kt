/*
 * Builds an alert dialog that asks for a camera IP address using the set_pin_dialog layout. On
 * ENTER, a non-empty entry is passed to the caller's action and the dialog is dismissed. An empty
 * entry or a thrown exception shows an error on the input layout instead.
 */
package com.zendania.targetscope

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

object URLDialog {

    fun getDialog(
        activity: Activity,
        context: Context,
        action: ((String) -> Unit)
    ): AlertDialog {
        val builder = AlertDialog.Builder(context,R.style.MyAlertDialogStyle)

        val view = activity.layoutInflater.inflate(R.layout.set_pin_dialog, null)

        builder.setView(view)

        // Stores an error-clearing lambda on ClearEditTextError, the same object that is
        // registered as the field's text watcher below.
        ClearEditTextError.func = {
                view.findViewById<TextInputLayout>(R.id.pintextinputlayout).error = null
            }

        view.findViewById<TextInputEditText>(R.id.pinedittext).addTextChangedListener(ClearEditTextError)

        view.findViewById<TextInputEditText>(R.id.pinedittext).hint = "192.168.X.110"

        builder.setPositiveButton("ENTER", DialogInterface.OnClickListener { dialog, which ->
            try {
                val code = view.findViewById<TextInputEditText>(R.id.pinedittext).text.toString()

                // Only emptiness is checked, so any non-empty text, such as "abc", reaches action
                // unchanged.
                if(code.isEmpty())
                {
                    view.findViewById<TextInputLayout>(R.id.pintextinputlayout).error = "Invalid IP Address"
                }
                else
                {
                    // action runs before dismiss, so if it throws, the catch shows the error and
                    // this code does not dismiss.
                    action(code)
                    dialog.dismiss()
                }
            }
            catch (e: Exception)
            {
                view.findViewById<TextInputLayout>(R.id.pintextinputlayout).error = "Invalid IP Address"
            }
        })
            .setNegativeButton("CANCEL", DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            })
            .setTitle("Enter camera ip address")

        // The dialog is only created here; the caller must show it.
        return builder.create()
    }
}
