package com.obrivio.tv.ui.tvbox

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.LocalStationsManager
import com.obrivio.tv.data.ParentalGate
import com.obrivio.tv.ui.HudsonBrand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountInfoActivity : AppCompatActivity() {

    private companion object

    private lateinit var favoriteTeamsHintTv: TextView
    private lateinit var localZipHintTv: TextView
    private lateinit var parentalToggleBtn: TextView
    private lateinit var parentalPinBtn: TextView

    private fun updateParentalLabel() {
        parentalToggleBtn.text = if (AppPreferences.get(this).parentalLockEnabled) "Parental Lock: On" else "Parental Lock: Off"
    }

    private fun toggleParental() {
        val p = AppPreferences.get(this)
        p.parentalLockEnabled = !p.parentalLockEnabled
        // Both labels are refreshed because each one reads the stored preferences again.
        updateParentalLabel()
        updateParentalPinLabel()
    }

    private fun updateParentalPinLabel() {
        val p = AppPreferences.get(this)
        parentalPinBtn.text = if (p.parentalPin.isBlank()) "Set Parental PIN" else "Change Parental PIN"
    }

    // Set or change the 4-digit parental PIN; an existing PIN must be entered first.
    private fun showSetParentalPinDialog() {
        val p = AppPreferences.get(this)
        val hasPin = p.parentalPin.isNotBlank()
        if (hasPin) {
            promptPin("Enter current PIN") {
                // A wrong PIN ends the flow, and the new-PIN prompts are never shown.
                if (!p.verifyParentalPin(it)) { android.widget.Toast.makeText(this, "Wrong PIN. Use admin panel reset if you forgot.", android.widget.Toast.LENGTH_LONG).show(); return@promptPin }
                promptNewPin()
            }
        } else promptNewPin()
    }

    private fun promptNewPin() {
        promptPin("Set new 4-digit PIN") { a ->
            if (a.length != 4 || !a.all { c -> c.isDigit() }) { android.widget.Toast.makeText(this, "PIN must be 4 digits.", android.widget.Toast.LENGTH_SHORT).show(); return@promptPin }
            promptPin("Confirm new PIN") { b ->
                if (a != b) { android.widget.Toast.makeText(this, "PINs don't match.", android.widget.Toast.LENGTH_SHORT).show(); return@promptPin }
                val p = AppPreferences.get(this); p.parentalPin = a
                // Saving a PIN always leaves the lock enabled, even if it was off before.
                if (!p.parentalLockEnabled) p.parentalLockEnabled = true
                updateParentalLabel(); updateParentalPinLabel()
                android.widget.Toast.makeText(this, "Parental PIN updated.", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun promptPin(title: String, onCommit: (String) -> Unit) {
        val et = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // LengthFilter caps input at 4 characters, but the 4-digit rule itself is checked only
            // in promptNewPin.
            filters = arrayOf(InputFilter.LengthFilter(4)); setSelectAllOnFocus(true)
            isSingleLine = true; setPadding(dp(14), dp(10), dp(14), dp(10))
            setTextColor(0xFFFFFFFF.toInt()); setBackgroundColor(0xFF1A1A1A.toInt()); textSize = 22f; gravity = Gravity.CENTER
        }
        val dlg = AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert).setTitle(title).setView(et)
            .setPositiveButton("OK") { _, _ -> onCommit(et.text?.toString().orEmpty()) }
            .setNegativeButton("Cancel", null).create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(0xF2141414.toInt()))
        dlg.show()
        // getButton returns null until show() has run, so the button colors are applied after it.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(HudsonBrand.GOLD)
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(0xCCFFFFFF.toInt())
        // Runs after the dialog is shown, once the field is laid out and attached to the window.
        et.post { promptPinFocus(et) }
    }

    // Hide or show every cached live category whose name looks adult, following the filter state.
    private fun syncAdultCategoryVisibility(adultFilterOn: Boolean) {
        val prefs = AppPreferences.get(this)
        // A failed or missing cache read counts as no categories, so nothing changes.
        val cats = runCatching { GuideCacheStore(this).get()?.categories ?: emptyList() }.getOrNull() ?: emptyList()
        if (cats.isNotEmpty()) {
            val adultIds = cats.filter { ParentalGate.isAdultCategoryName(it.name) }.map { it.id }
            if (adultIds.isNotEmpty()) {
                // The hidden flag tracks the filter state, so turning the filter off un-hides
                // every matching category.
                for (id in adultIds) prefs.setLiveCategoryHidden(id, adultFilterOn)
            }
        }
    }

    // Favorite Teams hint: counts the followed sports rules so the row reads
    // "Following N teams"; falls back to a generic prompt when none are followed.
    private fun updateFavoriteTeamsHint() {
        // A failed rule read shows the generic prompt instead of an error.
        val n = runCatching { com.obrivio.tv.data.FollowRuleStore.all(this).count { it.isSports } }.getOrDefault(0)
        // For example, n = 1 gives "Following 1 team" and n = 3 gives "Following 3 teams".
        favoriteTeamsHintTv.text = if (n == 0) "Follow your college & pro teams — every game records."
            else "Following $n team${if (n == 1) "" else "s"}"
    }

    // Refresh the Local ZIP sub-label so it shows the current ZIP and detected area.
    fun updateLocalZipHint() {
        val z = com.obrivio.tv.data.LocalStationsManager.getZip(this)
        val area = com.obrivio.tv.data.LocalStationsManager.getDetectedLabel(this)
        // For example, ZIP "12345" with a blank area shows "ZIP 12345".
        localZipHintTv.text = if (!z.isNullOrBlank()) {
            if (!area.isNullOrBlank()) "ZIP $z · $area" else "ZIP $z"
        } else "Tap to set your ZIP — needed for the 📡 Local guide folder."
    }

    // Number-pad dialog for ZIP entry: a large display, a 3×3 grid (1-9), then a row
    // with backspace / 0 / confirm. No EditText, so no soft keyboard — built for
    // remote navigation. Saves automatically once all 5 digits are entered.
    private fun showLocalZipDialog() {
        val density = resources.displayMetrics.density
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(showLocalZipDialogDp(density, 20), showLocalZipDialogDp(density, 14),
                showLocalZipDialogDp(density, 20), showLocalZipDialogDp(density, 14))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val info = TextView(this).apply {
            text = "Enter your 5-digit US ZIP so we can populate the \ud83d\udce1 Local guide folder with your nearby OTA stations."
            textSize = 13f
            setTextColor(0xCCFFFFFF.toInt())
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, showLocalZipDialogDp(density, 14))
            layoutParams = LinearLayout.LayoutParams(showLocalZipDialogDp(density, 260), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        box.addView(info)
        val display = TextView(this).apply {
            textSize = 26f
            setTextColor(0xFFFFD55A.toInt())
            gravity = Gravity.CENTER
            letterSpacing = 0.1f
            setPadding(0, 0, 0, showLocalZipDialogDp(density, 14))
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        }
        box.addView(display)

        val maxLen = 5
        // The buffer is seeded from the saved ZIP using digits only, capped at 5. "12345-6789"
        // becomes "12345". A full saved ZIP blocks new digits until backspace is pressed.
        val buf = StringBuilder((LocalStationsManager.getZip(this) ?: "").filter { it.isDigit() }.take(maxLen))
        // Assigned only after create(), so trySave can dismiss the dialog. It is null while the
        // view tree is being built.
        var dialog: android.app.AlertDialog? = null

        // Shows the typed digits with "_" placeholders for the missing ones.
        fun renderZip() {
            val sb = StringBuilder()
            for (i in 0 until maxLen) {
                if (i > 0) sb.append(" ")
                // For example, buf "123" renders as "1 2 3 _ _".
                sb.append(if (i < buf.length) buf[i] else "_")
            }
            display.text = sb.toString()
        }

        fun trySave() {
            val z = buf.toString()
            // The confirm key can reach here with fewer than 5 digits, so it shows a toast instead
            // of saving.
            if (z.length == maxLen && z.all { it.isDigit() }) {
                LocalStationsManager.setZip(this, z)
                lifecycleScope.launch(Dispatchers.IO) {
                    // The hint refresh runs on the main thread because it touches a view.
                    withContext(Dispatchers.Main) { updateLocalZipHint() }
                }
                dialog?.dismiss()
                return
            }
            Toast.makeText(this, "Enter all 5 digits.", Toast.LENGTH_SHORT).show()
        }

        fun pressDigit(c: Char) {
            // Digits past the fifth are ignored, and the fifth digit saves at once.
            if (buf.length < maxLen) {
                buf.append(c)
                renderZip()
                if (buf.length == maxLen) trySave()
            }
        }

        fun pressBack() {
            // Backspace on an empty buffer does nothing.
            if (buf.isEmpty()) return
            buf.deleteCharAt(buf.length - 1)
            renderZip()
        }

        renderZip()

        val pad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val rows = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("\u232b", "0", "\u2713")
        )
        val keys = mutableListOf<TextView>()
        for (row in rows) {
            val line = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(0, showLocalZipDialogDp(density, 3), 0, showLocalZipDialogDp(density, 3))
            }
            for (k in row) {
                val btn = makeZipKeyButton(k) { showLocalZipDialogDp(density, it) }
                // Keys are dispatched by label. Only the two symbol keys differ, and every other
                // label is a single digit.
                when (k) {
                    "\u232b" -> btn.setOnClickListener { pressBack() }
                    "\u2713" -> btn.setOnClickListener { trySave() }
                    else -> btn.setOnClickListener { pressDigit(k[0]) }
                }
                line.addView(btn)
                // Collected so the first key ("1") can take focus when the dialog opens.
                keys.add(btn)
            }
            pad.addView(line)
        }
        box.addView(pad)

        val dlg = android.app.AlertDialog.Builder(this, com.obrivio.tv.R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle("Local ZIP")
            .setView(box)
            .setNegativeButton("Cancel", null)
            .create()
        dialog = dlg
        // Puts D-pad focus on the grid so remote users land on a key rather than on Cancel.
        dlg.setOnShowListener { keys.firstOrNull()?.requestFocus() }
        dlg.show()
    }

    private fun makeZipKeyButton(label: String, dp: (Int) -> Int): TextView {
        val tv = TextView(this).apply {
            text = label
            textSize = 18f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            isFocusable = true
            // Focusable in touch mode so focus, and with it the highlight, also follows taps.
            isFocusableInTouchMode = true
            isClickable = true
        }
        val lp = LinearLayout.LayoutParams(dp(56), dp(44))
        lp.leftMargin = dp(5)
        lp.rightMargin = dp(5)
        tv.layoutParams = lp
        // The idle and focused drawables belong to one key and are swapped on focus changes, never
        // rebuilt.
        val idle = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(8).toFloat()
            setColor(0xFF1A1A30.toInt())
            setStroke(dp(1), 0x44FFD55A)
        }
        val focused = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(8).toFloat()
            setColor(0xFFF0A500.toInt())
            setStroke(dp(2), 0xFFFFE066.toInt())
        }
        tv.background = idle
        // Highlight and slightly enlarge the key while it has remote focus.
        tv.setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) focused else idle
            val key = v as TextView
            key.setTextColor(if (hasFocus) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            key.animate().scaleX(if (hasFocus) 1.08f else 1f).scaleY(if (hasFocus) 1.08f else 1f)
                .setDuration(120L).setInterpolator(DecelerateInterpolator()).start()
        }
        return tv
    }
}
