/*
 * Builds a code field, a result line and a Redeem row on a SettingsList. The trimmed code goes to
 * EntitlementStore.redeem on the IO dispatcher, and its answer is written to the result line. The
 * Redeem row is disabled while a request is pending and enabled again when the answer arrives.
 */
package com.obrivio.tv.ui.tvbox

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.data.EntitlementStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Redeem a gift or prepaid code: the code goes to EntitlementStore.redeem, whose answer
 * (unlocked, or the server's refusal) is shown under the field.
 */
class RedeemCodeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = SettingsList(this, "Redeem a Code")
        val input = EditText(this).apply {
            hint = "Gift or prepaid code"
            isSingleLine = true
            // The cap-characters flag asks the keyboard for capital letters. The typed text is
            // still sent exactly as entered, after trimming.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0x88FFFFFF.toInt())
        }
        // The field is added straight into rows because row() only builds TextViews, so it sits
        // above every row created after it.
        list.rows.addView(input)
        // This empty, non-clickable row is created before the button, so the result line sits
        // between the field and Redeem and can be rewritten later.
        val result = list.row("")
        list.row("Redeem") { btn ->
            val code = input.text?.toString().orEmpty().trim()
            // Blank or whitespace-only input stops here with a prompt, and no request is made.
            if (code.isEmpty()) { result.text = "Enter a code first."; return@row }
            // Disabling the row means repeated presses start no further requests while one is
            // pending.
            btn.isEnabled = false
            result.text = "Checking…"
            lifecycleScope.launch {
                val r = withContext(Dispatchers.IO) { EntitlementStore.redeem(this@RedeemCodeActivity, code) }
                btn.isEnabled = true
                // On success a tick is followed by the label, or by the message when the label is
                // null. On refusal only the message is shown.
                result.text = if (r.ok) "✓ ${r.label ?: r.message}" else r.message
            }
        }
        // Focus starts in the field so the remote can type a code at once.
        input.requestFocus()
    }
}
