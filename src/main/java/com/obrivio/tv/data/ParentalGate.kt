package com.obrivio.tv.data

import android.content.Context
import android.widget.Toast
import com.obrivio.tv.ui.PinPad

object ParentalGate {

    /** TV-MA / R / NC-17 (and common equivalents). */
    fun isMatureRating(cert: String?): Boolean {
        // Null or blank means not mature. Uppercasing makes the match case-insensitive.
        val c = cert?.trim()?.uppercase() ?: return false
        if (c.isEmpty()) return false
        // "18" must match exactly, while "18+" may appear anywhere in the string.
        return c == "R" || c == "NC-17" || c == "NC17" || c == "X" ||
            c == "TV-MA" || c == "TVMA" || c == "TV-17" || c.contains("18+") ||
            c.contains("18 +") || c == "18" || c == "MA" || c == "AO"
    }

    fun isAdultTitle(title: String?): Boolean {
        val name = title?.trim().orEmpty()
        if (name.isBlank()) return false
        return name.contains("xxx", ignoreCase = true) ||
            name.contains("18+", ignoreCase = true) ||
            name.contains("porn", ignoreCase = true) ||
            name.contains("adult", ignoreCase = true)
    }

    fun isAdultCategoryName(categoryName: String?): Boolean {
        val name = categoryName?.trim().orEmpty()
        if (name.isBlank()) return false
        return name.contains("adult", ignoreCase = true) ||
            name.contains("xxx", ignoreCase = true) ||
            name.contains("18+", ignoreCase = true) ||
            name.contains("porn", ignoreCase = true)
    }

    /**
     * When Parental Controls is ON, adult titles are blocked with a toast.
     * Returns true if play was blocked.
     */
    fun shouldBlock(ctx: Context, title: String?, categoryName: String? = null): Boolean {
        val prefs = AppPreferences.get(ctx)
        if (!prefs.parentalLockEnabled) return false
        // A match on either the title or the category is enough to block.
        if (!isAdultTitle(title) && !isAdultCategoryName(categoryName)) return false
        val msg = "This title is locked by Parental Controls. " +
            "Open Settings → Parental Controls to allow it."
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
        return true
    }

    /**
     * If Parental Controls is ON and the title (or category) is adult-gated,
     * show a PIN pad when a PIN is set; only call [onAllowed] after the correct
     * PIN is entered. Returns true if play was blocked or a PIN prompt was shown.
     */
    fun gateOrPromptPin(
        ctx: Context,
        title: String?,
        categoryName: String? = null,
        onAllowed: () -> Unit
    ): Boolean {
        val prefs = AppPreferences.get(ctx)
        if (!prefs.parentalLockEnabled) {
            // Runs onAllowed synchronously and returns false, so callers must not start play a
            // second time.
            onAllowed()
            return false
        }
        if (!isAdultTitle(title) && !isAdultCategoryName(categoryName)) {
            onAllowed()
            return false
        }
        val pin = prefs.parentalPin
        // With the lock on but no PIN set, adult content is blocked outright and no prompt is
        // offered.
        if (pin.isBlank()) {
            val msg = "This title is locked by Parental Controls. " +
                "Open Settings → Parental Controls to allow it."
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            return true
        }
        PinPad.show(
            ctx,
            "Parental PIN required",
            "Enter your parental PIN to watch \"${title.orEmpty()}\".",
        ) { ok ->
            if (ok == null) return@show
            if (ok == pin) onAllowed()
            else Toast.makeText(ctx, "Incorrect PIN", Toast.LENGTH_SHORT).show()
        }
        // Returns true before the PIN is checked. onAllowed may run later from the callback, so
        // the caller must not start play itself.
        return true
    }
}
