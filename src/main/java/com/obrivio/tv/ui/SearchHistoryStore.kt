/*
 * Keeps up to five recent queries, newest first, as one separator-joined string under a single
 * preferences key; save reads that list, moves the query to the front, trims and writes it back.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers the last few search queries in shared preferences.
 */
internal object SearchHistoryStore {
    private const val PREFS = "search_history"
    private const val KEY = "recent_v1"
    private const val MAX = 5
    private const val SEP = "\u001F"

    fun save(context: Context, query: String) {
        val q = query.trim()
        if (q.isBlank()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = load(prefs).toMutableList()
        // Removing before inserting means a repeated query moves to the front instead of appearing
        // twice.
        current.remove(q)
        current.add(0, q)
        val limited = current.take(MAX)
        prefs.edit().putString(KEY, limited.joinToString(SEP)).apply()
    }

    fun load(context: Context): List<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return load(prefs)
    }

    private fun load(prefs: SharedPreferences): List<String> {
        // An empty stored string splits into one blank piece, which the filter drops, giving an
        // empty list.
        val raw = prefs.getString(KEY, "") ?: return emptyList()
        return raw.split(SEP).mapNotNull { it.trim().takeIf(String::isNotBlank) }
    }
}
