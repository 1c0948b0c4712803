/*
 * Reconciles the household config's hidden live groups and hidden VOD categories against the sets
 * stored in AppPreferences. For each array that is present, it builds the desired set, hides
 * entries missing from the current set, and unhides current entries that are not desired. If an
 * array is absent, that kind of category is left unchanged. The method returns true when any
 * setter was called.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import org.json.JSONObject
import kotlin.Triple

/**
 * Apply the household's managed **hidden categories** locally as a reconcile against the
 * currently hidden set:
 *
 *  • `hiddenLiveGroups` → [AppPreferences.setLiveCategoryHidden] per id.
 *  • `hiddenVodCategories` → [AppPreferences.setVodCategoryHidden] keyed by the app's
 *    `vodCategoryKey` (providerId|mode|categoryId). Entries may be structured `{providerId,mode,id}`
 *    or plain key strings.
 *
 * Returns true when anything changed.
 */
object HouseholdVisibility {

    private const val TAG = "HouseholdVisibility"

    fun apply(ctx: Context, cfg: JSONObject): Boolean {
        val prefs = AppPreferences.get(ctx)
        var changed = false

        // A missing key skips this block. A present but empty array unhides every live id that is
        // currently hidden. Blank entries are dropped.
        cfg.optJSONArray("hiddenLiveGroups")?.let { arr ->
            val desired = HashSet<String>().apply {
                for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
            }
            // Example: desired {a,b} and current {b,c} make a hidden and c unhidden, and leave b
            // untouched.
            val current = prefs.hiddenLiveCategoryIds
            (desired - current).forEach { prefs.setLiveCategoryHidden(it, true); changed = true }
            (current - desired).forEach { prefs.setLiveCategoryHidden(it, false); changed = true }
        }

        cfg.optJSONArray("hiddenVodCategories")?.let { arr ->
            val desired = HashSet<String>().apply {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i)
                    // A structured entry counts only if all three fields are non-blank. Plain
                    // strings are taken as ready-made keys.
                    if (o != null) {
                        val pid = o.optString("providerId"); val md = o.optString("mode"); val cid = o.optString("id")
                        if (pid.isNotBlank() && md.isNotBlank() && cid.isNotBlank())
                            add(prefs.vodCategoryKey(pid, md, cid))
                    } else arr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }
            val current = prefs.getHiddenVodCategoryKeys()
            // Keys that parseVodKey cannot split are skipped and do not set changed.
            for (k in (desired - current)) {
                parseVodKey(k)?.let { (pid, mode, cid) -> prefs.setVodCategoryHidden(pid, mode, cid, true); changed = true }
            }
            for (k in (current - desired)) {
                parseVodKey(k)?.let { (pid, mode, cid) -> prefs.setVodCategoryHidden(pid, mode, cid, false); changed = true }
            }
        }

        if (changed) Log.i(TAG, "applied household visibility config")
        return changed
    }

    /** vodCategoryKey = "$providerId|$mode|$categoryId" (AppPreferences.vodCategoryKey). */
    private fun parseVodKey(key: String): Triple<String, String, String>? {
        // The key is split at the first two '|' only, so the third part keeps any further bars.
        // For example, "p1|live|7|x" gives ("p1", "live", "7|x"). Fewer than two bars returns
        // null.
        val first = key.indexOf('|'); if (first < 0) return null
        val second = key.indexOf('|', first + 1); if (second < 0) return null
        return Triple(key.substring(0, first), key.substring(first + 1, second), key.substring(second + 1))
    }
}
