/*
 * Stores a single pending update offer (URL, version, checksum, changelog and save time) in the
 * private "admin_updates" preferences and reads it back as a PendingUpdate. setPendingUpdate
 * overwrites that entry and clearPendingUpdate removes it. getPendingUpdate rebuilds the entry,
 * but drops it when the fixed current version string already meets the offered version. A separate
 * previous_version key holds that same version string when saveCurrentVersion is called.
 */
package com.obrivio.tv.admin

import android.content.Context

object UpdateManager {
    private const val PREFS = "admin_updates"
    
    data class PendingUpdate(
        val url: String,
        val version: String,
        val sha256: String,
        val changelog: String,
        val timestamp: Long
    )
    
    /**
     * The timestamp is taken from the clock at save time rather than passed in, and apply() writes
     * the change in the background.
     */
    fun setPendingUpdate(context: Context, url: String, version: String, sha256: String, changelog: String) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("pending_url", url)
            .putString("pending_version", version)
            .putString("pending_sha256", sha256)
            .putString("pending_changelog", changelog)
            .putLong("pending_timestamp", System.currentTimeMillis())
            .apply()
    }
    
    fun getPendingUpdate(context: Context): PendingUpdate? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank URL means there is no pending update, whatever the other keys hold.
        val url = prefs.getString("pending_url", null)?.takeIf { it.isNotBlank() } ?: return null
        val version = prefs.getString("pending_version", "") ?: ""
        // A blank version skips the check, so the offer is kept; an offer at or below the current
        // version is erased so it is not offered again.
        if (version.isNotBlank() && isCurrentVersionAtLeast("11.1.8", version)) {
            clearPendingUpdate(context)
            return null
        }
        return PendingUpdate(
            url = url,
            version = version,
            sha256 = prefs.getString("pending_sha256", "") ?: "",
            changelog = prefs.getString("pending_changelog", "") ?: "",
            timestamp = prefs.getLong("pending_timestamp", 0L)
        )
    }

    /**
     * Compares dot-separated numbers field by field, treating a missing field as 0. For example,
     * current "11.1.8" against "11.2" gives 1 < 2 at the second field, so false; against "11.1" it
     * gives 8 > 0 at the third field, so true.
     */
    private fun isCurrentVersionAtLeast(current: String, pending: String): Boolean {
        if (current.trim() == pending.trim()) return true
        // Only digits are kept in each field, so "0-beta" reads as 0, and a field with no digits
        // also becomes 0.
        fun parse(v: String): List<Int> =
            v.split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val a = parse(current)
        val b = parse(pending)
        for (i in 0 until maxOf(a.size, b.size)) {
            val ai = a.getOrElse(i) { 0 }
            val bi = b.getOrElse(i) { 0 }
            if (ai > bi) return true
            if (ai < bi) return false
        }
        return true
    }

    fun clearPendingUpdate(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("pending_url")
            .remove("pending_version")
            .remove("pending_sha256")
            .remove("pending_changelog")
            .remove("pending_timestamp")
            .apply()
    }
    
    fun saveCurrentVersion(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("previous_version", "11.1.8")
            .apply()
    }
    
    fun getPreviousVersion(context: Context): String? {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("previous_version", null)?.takeIf { it.isNotBlank() }
    }
}
