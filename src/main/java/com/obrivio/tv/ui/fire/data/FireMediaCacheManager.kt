/*
 * Stores strings and JSON id lists in one private SharedPreferences file, pairing each value key
 * with a "<key>_exp" Long that holds an absolute expiry in epoch milliseconds. Writes set that
 * expiry from a TTL, reads give null or empty once it has passed, touch can push it later, and
 * prune deletes expired or surplus pairs. Callers choose the key prefixes, such as map_ and hero_.
 */
package com.obrivio.tv.ui.fire.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class FireMediaCacheManager(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun readString(key: String, ttlMs: Long): String? {
        val exp = prefs.getLong("${key}_exp", 0L)
        // A missing expiry reads as 0 and counts as absent, so a value without its _exp sibling is
        // never returned.
        if (exp <= 0L || System.currentTimeMillis() > exp) return null
        return prefs.getString(key, null)
    }

    fun writeString(key: String, value: String, ttlMs: Long) {
        prefs.edit()
            .putString(key, value)
            .putLong("${key}_exp", System.currentTimeMillis() + ttlMs)
            .apply()
    }

    fun readIdList(key: String, ttlMs: Long): List<String> {
        val raw = readString(key, ttlMs) ?: return emptyList()
        // Malformed JSON yields an empty list instead of throwing; entries that are blank after
        // trimming are dropped.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) add(arr.optString(i).trim())
        }.filter { it.isNotBlank() }
    }

    fun writeIdList(key: String, ids: List<String>, ttlMs: Long) {
        val arr = JSONArray()
        ids.forEach { arr.put(it) }
        writeString(key, arr.toString(), ttlMs)
    }

    /** Collects unexpired string entries under [keyPrefix] (by default `hero_*` keys). */
    fun snapshotEnrichment(keyPrefix: String = "hero_"): Map<String, String> {
        val now = System.currentTimeMillis()
        val all = prefs.all
        val out = HashMap<String, String>(4096)
        for ((k, v) in all) {
            if (!k.startsWith(keyPrefix) || k.endsWith("_exp")) continue
            val s = (v as? String) ?: continue
            // The expiry comes from the same prefs.all snapshot, and entries whose _exp is missing
            // or not a Long are skipped.
            val expTs = all["${k}_exp"] as? Long ?: continue
            if (expTs <= now) continue
            out[k] = s
        }
        return out
    }

    /**
     * Drops expired `_exp` keys, then keeps at most [maxEntriesPerPrefix] latest-expiry keys under each prefix.
     */
    fun prune(prefixes: List<String>, maxEntriesPerPrefix: Int) {
        val now = System.currentTimeMillis()
        val allKeys = prefs.all.keys
        val editor = prefs.edit()

        // First pass: an expiry of zero or less, or one earlier than now, removes both the _exp
        // key and its value key.
        for (expKey in allKeys.filter { it.endsWith("_exp") }) {
            val exp = prefs.getLong(expKey, 0L)
            if (exp <= 0L || exp < now) {
                editor.remove(expKey)
                editor.remove(expKey.removeSuffix("_exp"))
            }
        }

        for (prefix in prefixes) {
            val group = allKeys
                .asSequence()
                .filter { it.startsWith(prefix) && it.endsWith("_exp") }
                .map { it to prefs.getLong(it, 0L) }
                .sortedByDescending { it.second }
                .toList()
            if (group.size <= maxEntriesPerPrefix) continue
            for ((expKey, _) in group.drop(maxEntriesPerPrefix)) {
                editor.remove(expKey)
                editor.remove(expKey.removeSuffix("_exp"))
            }
        }

        editor.apply()
    }

    fun touch(key: String, extendByMs: Long) {
        val exp = prefs.getLong("${key}_exp", 0L)
        val now = System.currentTimeMillis()
        // Expired or missing entries are not revived, and an extension that would shorten the
        // current expiry is ignored.
        if (exp <= now) return
        val newExp = now + extendByMs
        if (newExp > exp) {
            prefs.edit().putLong("${key}_exp", newExp).apply()
        }
    }

    companion object {
        private const val PREFS = "hudson_fire_media_cache"
        /**
         * 60 days is 60 × 24 × 60 × 60 × 1000 = 5,184,000,000 ms; the 12-hour row TTL is
         * 43,200,000 ms.
         */
        const val TTL_MAPPING_MS = 60L * 24L * 60L * 60L * 1000L
        const val TTL_DETAILS_MS = 30L * 24 * 60L * 60L * 1000L
        const val TTL_VIDEOS_MS = 7L * 24 * 60L * 60L * 1000L
        const val TTL_CREDITS_MS = 30L * 24 * 60L * 60L * 1000L
        const val TTL_ROWS_MS = 12L * 60L * 60L * 1000L
    }
}
