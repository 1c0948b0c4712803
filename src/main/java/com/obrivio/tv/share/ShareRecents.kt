/*
 * Keeps recently shared codes, newest first, as a JSON array of code/name objects in private
 * SharedPreferences. Both remember and forget read the list through list, filter it and rewrite
 * the whole array through save. Stored JSON that fails to parse reads as an empty list.
 */
package com.obrivio.tv.share

import android.content.Context
import android.content.SharedPreferences

/**
 * Recently shared codes, most recent first, capped at [MAX]. Backed by
 * SharedPreferences (a tiny JSON array).
 */
object ShareRecents {
    data class Recent(val code: String, val name: String)

    private const val PREFS = "hudson_share_recents_v1"
    private const val KEY = "recents"
    private const val MAX = 12

    fun list(ctx: Context): List<Recent> {
        val raw = prefs(ctx).getString(KEY, null) ?: return emptyList()
        return runCatching {
            val arr = org.json.JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val code = o.optString("code").trim()
                // Entries with a blank code are dropped, and a blank name falls back to the code.
                if (code.isBlank()) null else Recent(code, o.optString("name").ifBlank { code })
            }
        }.getOrDefault(emptyList())
    }

    /** Move-to-front insert, dedup by code, trim to [MAX]. */
    fun remember(ctx: Context, code: String, name: String) {
        val clean = code.trim().lowercase()
        if (clean.isBlank()) return
        val curr = list(ctx).filterNot { it.code == clean }
        // Re-remembering a stored code moves it to the front; with 12 entries stored, adding a new
        // code drops the oldest.
        val next = (listOf(Recent(clean, name.ifBlank { clean })) + curr).take(MAX)
        save(ctx, next)
    }

    fun forget(ctx: Context, code: String) {
        val curr = list(ctx).filterNot { it.code == code.trim().lowercase() }
        save(ctx, curr)
    }

    private fun save(ctx: Context, items: List<Recent>) {
        val arr = org.json.JSONArray()
        for (r in items) {
            arr.put(org.json.JSONObject().put("code", r.code).put("name", r.name))
        }
        // apply writes to disk asynchronously.
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
