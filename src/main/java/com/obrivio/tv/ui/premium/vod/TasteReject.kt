package com.obrivio.tv.ui.premium.vod

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-profile reject memory for the Taste card engine. Persisted across sessions
 * (its own SharedPreferences file), keyed by [who], so each profile keeps its
 * own "never again" set of dedup keys.
 */
object TasteReject {

    private const val PREFS = "hudson_taste_reject"

    // Use the application context so a static object never leaks an Activity.
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Each profile keeps one string set, e.g. "kids.keys".
     */
    private fun key(who: String): String = "$who.keys"

    /** Current reject set for [who], or an empty set. Returns a defensive copy so
     *  callers can't mutate the set held by SharedPreferences. */
    fun read(ctx: Context, who: String): Set<String> =
        runCatching { prefs(ctx).getStringSet(key(who), emptySet())?.toSet() }
            .getOrNull() ?: emptySet()

    /** Never-again [dedupKey] for [who]. No-ops on a blank key; skips the write
     *  when the key is already rejected. */
    fun add(ctx: Context, who: String, dedupKey: String) {
        if (dedupKey.isBlank()) return
        runCatching {
            // This works on a mutable copy. The set from getStringSet is never edited in place.
            val set = read(ctx, who).toMutableSet()
            // add returns false for a key already present, so a repeat reject writes nothing.
            if (set.add(dedupKey)) {
                prefs(ctx).edit().putStringSet(key(who), set).apply()
            }
        }
    }
}
