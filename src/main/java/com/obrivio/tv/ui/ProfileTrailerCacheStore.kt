/*
 * Keeps, for each profile, a map from one id string to a key string, capped at 200 entries, saved
 * as one JSON string in SharedPreferences. Every call reads and parses that string again; put
 * copies the result, moves or adds the entry at the end, drops the oldest entries past the cap,
 * and writes the whole map back. The saved form holds an "order" array beside the entries, so
 * order survives a reload. A string that fails to parse reads as empty, and the next put then
 * replaces it.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-profile, bounded cache of `tmdbId -> youtubeKey`.
 *
 * Storage: SharedPreferences JSON. Eviction is FIFO by insertion order.
 */
object ProfileTrailerCacheStore {
  private const val PREFS = "hudson_profile_trailer_cache"
  private const val MAX_PER_PROFILE = 200
  private const val TAG = "ProfileTrailerCache"

  fun get(ctx: Context, profileId: String, tmdbId: String): String? {
    if (profileId.isBlank() || tmdbId.isBlank()) return null
    val m = readMap(ctx, profileId)
    return m[tmdbId]
  }

  fun put(ctx: Context, profileId: String, tmdbId: String, ytKey: String) {
    if (profileId.isBlank() || tmdbId.isBlank() || ytKey.isBlank()) return
    // Removing first and then re-adding moves an updated id to the end, so the loop below evicts
    // from the head; with 200 stored, adding a new id gives 201 and removes the single entry that
    // was put longest ago.
    val m = LinkedHashMap(readMap(ctx, profileId))
    // Move to the end (update) to approximate LRU/FIFO.
    m.remove(tmdbId)
    m[tmdbId] = ytKey
    while (m.size > MAX_PER_PROFILE) {
      val firstKey = m.keys.iterator().next()
      m.remove(firstKey)
    }
    writeMap(ctx, profileId, m)
  }

  fun snapshot(ctx: Context, profileId: String): Map<String, String> = readMap(ctx, profileId)

  fun clear(ctx: Context, profileId: String) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .remove(keyFor(profileId))
      .apply()
  }

  /**
   * Trimming means " 7" and "7" share one stored slot.
   */
  private fun keyFor(profileId: String): String = "p_${profileId.trim()}"

  private fun readMap(ctx: Context, profileId: String): LinkedHashMap<String, String> {
    val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(keyFor(profileId), null) ?: return linkedMapOf()
    return runCatching {
      val out = LinkedHashMap<String, String>()
      val obj = JSONObject(raw)
      // The order array is what restores insertion order, since JSONObject does not promise to
      // keep key order.
      val order = obj.optJSONArray("order")
      if (order != null) {
        for (i in 0 until order.length()) {
          val k = order.optString(i, "")
          val v = obj.optJSONObject("entries")?.optString(k, "") ?: ""
          if (k.isNotBlank() && v.isNotBlank()) out[k] = v
        }
        return@runCatching out
      }
      // No order array: read "entries" (or the object itself) as a flat map.
      val entries = obj.optJSONObject("entries") ?: obj
      val keys = entries.keys()
      while (keys.hasNext()) {
        val k = keys.next()
        val v = entries.optString(k, "")
        if (k == "order") continue
        if (v.isNotBlank()) out[k] = v
      }
      out
    }.getOrElse {
      Log.w(TAG, "cache parse failed for profileId=$profileId: ${it.message}")
      linkedMapOf()
    }
  }

  private fun writeMap(ctx: Context, profileId: String, map: Map<String, String>) {
    val obj = JSONObject()
    val entries = JSONObject()
    val order = JSONArray()
    for ((k, v) in map) {
      entries.put(k, v)
      order.put(k)
    }
    obj.put("entries", entries)
    obj.put("order", order)
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(keyFor(profileId), obj.toString())
      .apply()
  }
}
