package com.obrivio.tv.ui.premium.vod

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-profile mood kept in SharedPreferences until it is cleared or becomes older than [FRESH_MS].
 * A blank profile id is stored under "default".
 */
object MoodStore {

    private const val PREFS = "hudson_taste_mood"
    // A mood older than this is treated as expired (returns null). 8h.
    private const val FRESH_MS = 8L * 60L * 60L * 1000L

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun who(profileId: String) = profileId.ifBlank { "default" }

    /** Remember ([moodKey] non-blank) or forget ([moodKey] blank) the mood for [profileId]. */
    fun set(ctx: Context, profileId: String, moodKey: String, nowMs: Long = System.currentTimeMillis()) {
        runCatching {
            val who = who(profileId)
            with(prefs(ctx).edit()) {
                // Removing both entries makes read return null for this profile.
                if (moodKey.isBlank()) { remove("$who.mood"); remove("$who.ts") }
                else { putString("$who.mood", moodKey); putLong("$who.ts", nowMs) }
                // apply writes in the background and reports nothing; any failure is swallowed by
                // runCatching.
                apply()
            }
        }
    }

    /** The stored mood, or null if none/stale/blank. */
    fun read(ctx: Context, profileId: String, nowMs: Long = System.currentTimeMillis()): String? = runCatching {
        val who = who(profileId)
        val p = prefs(ctx)
        val m = p.getString("$who.mood", null) ?: return null
        if (m.isBlank()) null
        else if (nowMs - p.getLong("$who.ts", 0L) > FRESH_MS) null
        else m
    }.getOrNull()
}
