/*
 * Keeps a capped list of playable items in shared preferences as one JSON array string. Each
 * change reads the whole array through loadRaw, edits the list in memory and writes it back
 * through saveRaw, so nothing is cached and each call sees what is stored. Entries are keyed by
 * the pair of id and contentType, and readers get them newest first by addedAt.
 */
package com.obrivio.tv.data

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class PlaylistRepository(context: Context) {
    data class PlaylistItem(
        val id: String,
        val title: String,
        val streamUrl: String,
        val coverUrl: String?,
        val vodMode: String,
        val contentType: String,
        val seriesId: String? = null,
        val seasonNumber: Int = -1,
        val episodeNumber: Int = -1,
        val addedAt: Long = System.currentTimeMillis()
    )

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun add(item: PlaylistItem) {
        if (item.streamUrl.isBlank()) return
        val current = loadRaw().toMutableList()
        /**
         * Drops any entry with the same id and contentType, so adding an item again moves it to
         * the front with its new addedAt instead of duplicating it.
         */
        current.removeAll { it.id == item.id && it.contentType == item.contentType }
        current.add(0, item)
        /**
         * The list runs newest-added first, so trimming to 500 drops the oldest additions: 500
         * stored items plus a new one lose the last entry.
         */
        saveRaw(current.take(MAX_ITEMS))
    }

    fun remove(contentType: String, id: String) {
        val filtered = loadRaw().filterNot { it.id == id && it.contentType == contentType }
        saveRaw(filtered)
    }

    fun clear() {
        prefs.edit().remove(KEY_ITEMS).apply()
    }

    fun all(): List<PlaylistItem> {
        // Stored order can differ from addedAt order, because loadRaw gives entries with no
        // positive addedAt the current time.
        return loadRaw().sortedByDescending { it.addedAt }
    }

    fun first(): PlaylistItem? = all().firstOrNull()

    private fun loadRaw(): List<PlaylistItem> {
        val arr = try {
            JSONArray(prefs.getString(KEY_ITEMS, "[]") ?: "[]")
        } catch (_: Throwable) {
            JSONArray()
        }
        val out = ArrayList<PlaylistItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").trim()
            val title = o.optString("title").trim()
            val stream = o.optString("streamUrl").trim()
            // saveRaw writes a null cover or series id as an empty string, and turning blanks back
            // into null restores it.
            val cover = o.optString("coverUrl").trim().ifBlank { null }
            val vodMode = o.optString("vodMode").trim().ifBlank { "movies" }
            val contentType = o.optString("contentType").trim().ifBlank { "movie" }
            val seriesId = o.optString("seriesId").trim().ifBlank { null }
            val seasonNumber = o.optInt("seasonNumber", -1)
            val episodeNumber = o.optInt("episodeNumber", -1)
            // A missing, zero or negative timestamp becomes the load time, which is not stored
            // until the next write.
            val addedAt = o.optLong("addedAt", 0L).takeIf { it > 0L } ?: System.currentTimeMillis()
            // Entries with no id or stream URL are dropped, matching the stream URL check in add.
            if (id.isBlank() || stream.isBlank()) continue
            out.add(
                PlaylistItem(
                    id = id,
                    title = title.ifBlank { "Untitled" },
                    streamUrl = stream,
                    coverUrl = cover,
                    vodMode = vodMode,
                    contentType = contentType,
                    seriesId = seriesId,
                    seasonNumber = seasonNumber,
                    episodeNumber = episodeNumber,
                    addedAt = addedAt
                )
            )
        }
        return out
    }

    private fun saveRaw(items: List<PlaylistItem>) {
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("title", item.title)
                    put("streamUrl", item.streamUrl)
                    put("coverUrl", item.coverUrl ?: "")
                    put("vodMode", item.vodMode)
                    put("contentType", item.contentType)
                    put("seriesId", item.seriesId ?: "")
                    put("seasonNumber", item.seasonNumber)
                    put("episodeNumber", item.episodeNumber)
                    put("addedAt", item.addedAt)
                }
            )
        }
        // apply writes in the background, and later reads in this process already see the new
        // string.
        prefs.edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    companion object {
        private const val PREFS = "hudson_playlists"
        private const val KEY_ITEMS = "items_v1"
        private const val MAX_ITEMS = 500
    }
}
