/*
 * Builds a PIN-entry AlertDialog whose SET button accepts only exactly four digits, passing them
 * to action or passing "error" otherwise. It also aims the shared ClearEditTextError object at
 * this dialog's layout, so the most recently built dialog is the one it clears.
 */
package com.zendania.targetscope

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

object SetPinDialog {

    fun getDialog(activity: Activity, context: Context, action: (pin: String) -> Unit): AlertDialog{
        val builder = AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
        val layoutInflater = activity.layoutInflater
        val alertLayout = layoutInflater.inflate(R.layout.set_pin_dialog, null)
        builder.setView(alertLayout)

        // Replaces func on a single shared object, so building a second dialog redirects it away
        // from the first dialog's layout.
        ClearEditTextError.func = {
            val textInputLayout = alertLayout.findViewById<TextInputLayout>(R.id.pintextinputlayout)
            textInputLayout.error = null
        }

        alertLayout.findViewById<TextInputEditText>(R.id.pinedittext).addTextChangedListener(ClearEditTextError)
        alertLayout.findViewById<TextInputEditText>(R.id.pinedittext).hint = "enter 4 digit pin"

        builder.setPositiveButton("SET"){
                dialog, which ->
            try {
                val pinedittext =  alertLayout.findViewById<TextInputEditText>(R.id.pinedittext)
                val value = pinedittext.text.toString()
                when{
                    (value.isEmpty() || value.length != 4 || !value.chars().allMatch(Character::isDigit)) -> {
                        val textInputLayout =
                            alertLayout.findViewById<TextInputLayout>(R.id.pintextinputlayout)
                        textInputLayout.error = "Please set a 4 digit pin for settings access"
                        // Callers get the literal "error" rather than null, so they must treat
                        // that string as a failed entry.
                        action("error")
                    }
                    else -> {
                        action(value)
                        dialog.dismiss()
                    }
                }
            }
            catch(e: Exception){
                // Exceptions from reading the field or from action end up here, show a generic
                // message and do not call action.
                val textInputLayout = alertLayout.findViewById<TextInputLayout>(R.id.pintextinputlayout)
                textInputLayout.error = "invalid value"
            }
        }.setNegativeButton("CANCEL"){
                dialog, whichButton ->
            dialog.dismiss()
        }.setTitle("SET PIN")
        return builder.create()
    }
}
