package com.obrivio.tv.ui

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText

/**
 * PIN entry for the parental gate and the profile PIN: a dialog with a masked number field.
 * [onResult] gets the digits as typed when OK is pressed, or null when the dialog is cancelled;
 * the caller compares them with the PIN it holds.
 */
object PinPad {

    fun show(context: Context, title: String, message: String, onResult: (String?) -> Unit) {
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            isSingleLine = true
        }
        var answered = false
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                answered = true
                onResult(input.text.toString())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { if (!answered) onResult(null) }
            .show()
        input.requestFocus()
    }
}
