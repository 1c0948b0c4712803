/*
 * Keeps a persistent record of detected series episodes as one JSON document in private
 * SharedPreferences. Each public method reloads that document, reads or edits its "items" array,
 * and writes the whole document back, so nothing is cached between calls. An entry is keyed by
 * series, season and episode. detect creates or refreshes an entry, clear and markWatched stamp
 * entries as cleared, and listActive hides cleared ones.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class SeriesEpisodeNotificationStore(context: Context) {
    /**
     * The application context is used so the store does not keep the passed-in context alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Snapshot parsed from one stored object; watchedAt, clearedAt, clearedBy and title are null
     * when they are absent, blank or not positive.
     */
    data class Entry(
        val id: String,
        val seriesId: String,
        val seasonNumber: Int,
        val episodeNumber: Int,
        val detectedAt: Long,
        val watchedAt: Long?,
        val clearedAt: Long?,
        val clearedBy: String?,
        val title: String?
    )

    /**
     * Returns the stored entry after the write, or null for a blank series id or a non-positive
     * season or episode.
     */
    fun detect(
        seriesId: String,
        seasonNumber: Int,
        episodeNumber: Int,
        detectedAt: Long = System.currentTimeMillis(),
        title: String? = null
    ): Entry? {
        val sid = seriesId.trim()
        if (sid.isBlank() || seasonNumber <= 0 || episodeNumber <= 0) return null

        val id = entryId(sid, seasonNumber, episodeNumber)
        val root = loadRoot()
        val items = root.optJSONArray(KEY_ITEMS) ?: JSONArray()
        val idx = findIndex(items, id)
        // Re-detecting a cleared entry leaves clearedAt as it is, so the entry stays out of
        // listActive.
        if (idx >= 0) {
            val existing = items.optJSONObject(idx) ?: JSONObject()
            // A positive detectedAt is kept, so repeated detection does not move the entry up the
            // newest-first listing.
            if (existing.optLong("detectedAt", 0L) <= 0L) {
                existing.put("detectedAt", detectedAt)
            }
            // A blank title never overwrites a stored one.
            if (!title.isNullOrBlank()) {
                existing.put("title", title.trim())
            }
            items.put(idx, existing)
        } else {
            // The cleared and watched fields start as JSON null, which parseEntry reads back as
            // null, so a new entry is active.
            items.put(
                JSONObject().apply {
                    put("id", id)
                    put("seriesId", sid)
                    put("seasonNumber", seasonNumber)
                    put("episodeNumber", episodeNumber)
                    put("detectedAt", detectedAt)
                    put("watchedAt", JSONObject.NULL)
                    put("clearedAt", JSONObject.NULL)
                    put("clearedBy", JSONObject.NULL)
                    put("title", title?.trim() ?: JSONObject.NULL)
                }
            )
        }
        root.put(KEY_ITEMS, items)
        saveRoot(root)
        // Rereads through getById, which searches only the 5000 most recently detected entries.
        return getById(id)
    }

    fun listActive(limit: Int = 200): List<Entry> {
        // The filter runs after listAll has applied the limit, so cleared entries among the newest
        // can leave fewer than limit results.
        return listAll(limit).filter { it.clearedAt == null }
    }

    fun listAll(limit: Int = 500): List<Entry> {
        val root = loadRoot()
        val arr = root.optJSONArray(KEY_ITEMS) ?: JSONArray()
        val out = mutableListOf<Entry>()
        for (i in 0 until arr.length()) {
            // Slots that are not objects, and entries that parseEntry rejects, are skipped.
            out += parseEntry(arr.optJSONObject(i) ?: continue) ?: continue
        }
        // A limit of zero or less becomes 1; for example, listAll(0) returns at most the newest
        // entry.
        return out.sortedByDescending { it.detectedAt }.take(limit.coerceAtLeast(1))
    }

    fun getById(id: String): Entry? {
        val needle = id.trim()
        if (needle.isBlank()) return null
        return listAll(5000).firstOrNull { it.id == needle }
    }

    fun clear(
        id: String? = null,
        seriesId: String? = null,
        seasonNumber: Int? = null,
        episodeNumber: Int? = null,
        clearedBy: String? = null,
        atMs: Long = System.currentTimeMillis()
    ): Int {
        val root = loadRoot()
        val arr = root.optJSONArray(KEY_ITEMS) ?: return 0
        var changed = 0
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // Entries that are already cleared match again and get a new timestamp.
            if (!matches(obj, id, seriesId, seasonNumber, episodeNumber)) continue
            obj.put("clearedAt", atMs)
            // A null or blank clearedBy is stored as "manual".
            obj.put("clearedBy", clearedBy?.trim().orEmpty().ifBlank { "manual" })
            arr.put(i, obj)
            changed++
        }
        // Storage is written only when at least one entry matched.
        if (changed > 0) {
            root.put(KEY_ITEMS, arr)
            saveRoot(root)
        }
        return changed
    }

    fun markWatched(
        seriesId: String,
        seasonNumber: Int,
        episodeNumber: Int,
        watchedAt: Long = System.currentTimeMillis()
    ): Boolean {
        val sid = seriesId.trim()
        if (sid.isBlank() || seasonNumber <= 0 || episodeNumber <= 0) return false
        val root = loadRoot()
        val arr = root.optJSONArray(KEY_ITEMS) ?: return false
        val id = entryId(sid, seasonNumber, episodeNumber)
        val idx = findIndex(arr, id)
        // An episode that was never detected is not created here.
        if (idx < 0) return false
        val obj = arr.optJSONObject(idx) ?: JSONObject()
        obj.put("watchedAt", watchedAt)
        // Watching also clears the entry, with clearedAt equal to watchedAt.
        obj.put("clearedAt", watchedAt)
        obj.put("clearedBy", "watched")
        arr.put(idx, obj)
        root.put(KEY_ITEMS, arr)
        saveRoot(root)
        return true
    }

    private fun parseEntry(obj: JSONObject): Entry? {
        val id = obj.optString("id").trim()
        val seriesId = obj.optString("seriesId").trim()
        val seasonNumber = obj.optInt("seasonNumber", 0)
        val episodeNumber = obj.optInt("episodeNumber", 0)
        if (id.isBlank() || seriesId.isBlank() || seasonNumber <= 0 || episodeNumber <= 0) return null
        return Entry(
            id = id,
            seriesId = seriesId,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            detectedAt = obj.optLong("detectedAt", 0L),
            watchedAt = obj.optLongOrNull("watchedAt"),
            clearedAt = obj.optLongOrNull("clearedAt"),
            clearedBy = obj.optString("clearedBy").trim().ifBlank { null },
            title = obj.optString("title").trim().ifBlank { null }
        )
    }

    // A non-blank id takes precedence; otherwise series, season and episode must all be given.
    private fun matches(
        obj: JSONObject,
        id: String?,
        seriesId: String?,
        seasonNumber: Int?,
        episodeNumber: Int?
    ): Boolean {
        val idNeedle = id?.trim().orEmpty()
        if (idNeedle.isNotBlank()) {
            return obj.optString("id").trim() == idNeedle
        }
        val sid = seriesId?.trim().orEmpty()
        if (sid.isBlank()) return false
        val season = seasonNumber ?: -1
        val episode = episodeNumber ?: -1
        // Without an id, a missing season or episode becomes -1 and matches nothing, so clear()
        // with no arguments changes no entries.
        if (season <= 0 || episode <= 0) return false
        return obj.optString("seriesId").trim() == sid &&
            obj.optInt("seasonNumber", -1) == season &&
            obj.optInt("episodeNumber", -1) == episode
    }

    private fun findIndex(arr: JSONArray, id: String): Int {
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            if (obj.optString("id").trim() == id) return i
        }
        return -1
    }

    private fun entryId(seriesId: String, seasonNumber: Int, episodeNumber: Int): String {
        // For series "abc", season 2, episode 5 this gives "abc:s2:e5".
        return "$seriesId:s$seasonNumber:e$episodeNumber"
    }

    private fun loadRoot(): JSONObject {
        val raw = prefs.getString(KEY_JSON, "{}").orEmpty()
        // A missing key or unparseable text yields an empty root, and the next save replaces the
        // stored text.
        return runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
    }

    private fun saveRoot(root: JSONObject) {
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new value for the next loadRoot.
        prefs.edit().putString(KEY_JSON, root.toString()).apply()
    }

    private fun JSONObject.optLongOrNull(key: String): Long? {
        if (!has(key) || isNull(key)) return null
        // Zero and negative values also read as null.
        return optLong(key, 0L).takeIf { it > 0L }
    }

    companion object {
        /**
         * Changing PREFS or KEY_JSON leaves previously saved entries unread.
         */
        private const val PREFS = "hudson_series_episode_notifications_v1"
        private const val KEY_JSON = "state_json"
        private const val KEY_ITEMS = "items"
    }
}
