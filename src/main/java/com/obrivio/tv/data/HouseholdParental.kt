/*
 * Applies the "parental" section of a config object to stored preferences, writing only values
 * that differ and returning true if any did. Family mode is copied as given, and hiding adult
 * content needs no PIN. Revealing adult content and replacing the PIN both require the supplied
 * "pin" to match the stored parental PIN, unless no PIN is stored. Because the showAdult block
 * runs after familyMode, a successful reveal turns family mode back off in the same call.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Portal-set parental-control knobs applied to this TV.
 *
 * Revealing adult content needs the local parental PIN when one is set.
 * [apply] returns whether any setting changed.
 */
object HouseholdParental {
    private const val TAG = "HouseholdParental"

    fun apply(ctx: Context, cfg: JSONObject): Boolean {
        val p = cfg.optJSONObject("parental") ?: return false
        val prefs = AppPreferences.get(ctx)
        // Read once up front, so both PIN checks compare against the PIN stored before this call.
        val pin = prefs.parentalPin
        var changed = false

        if (p.has("familyMode")) {
            val fm = p.optBoolean("familyMode")
            if (prefs.familyMode != fm) { prefs.familyMode = fm; changed = true }
        }
        if (p.has("showAdult")) {
            if (p.optBoolean("showAdult")) {
                // Showing adult content → PIN required when one is set.
                val askedPin = p.optString("pin", "")
                // A blank stored PIN lets any supplied value through, including none.
                if (pin.isBlank() || askedPin == pin) {
                    if (!prefs.showAdultContent) { prefs.showAdultContent = true; changed = true }
                    if (prefs.hideAdultChannels) { prefs.hideAdultChannels = false; changed = true }
                    if (prefs.parentalLockEnabled) { prefs.parentalLockEnabled = false; changed = true }
                    if (prefs.familyMode) { prefs.familyMode = false; changed = true }
                } else {
                    android.util.Log.w(TAG, "Show Adult reveal blocked — PIN required")
                }
            } else {
                if (prefs.showAdultContent) { prefs.showAdultContent = false; changed = true }
                if (!prefs.hideAdultChannels) { prefs.hideAdultChannels = true; changed = true }
                if (!prefs.parentalLockEnabled) { prefs.parentalLockEnabled = true; changed = true }
            }
        }

        if (p.has("newPin")) {
            // The new PIN is trimmed, so a blank newPin with the right current PIN, e.g. "1234",
            // sets the PIN to "".
            val np = p.optString("newPin").trim()
            // Replacing an existing PIN → current PIN required.
            val currentPin = p.optString("pin", "")
            if (pin.isBlank() || currentPin == pin) {
                if (np != pin) { prefs.parentalPin = np; changed = true }
            } else {
                Log.w(TAG, "PIN change blocked — current PIN required")
            }
        }

        if (changed) Log.i(TAG, "applied parental settings from portal")
        return changed
    }
}
