/*
 * Keeps one JSON file per browse mode in the app's files directory, holding sections of content
 * items together with a save timestamp. save first checks how much of the input carries artwork or
 * a TMDB id, then writes a temp file and renames it over the mode's file. load and loadLastKnown
 * both go through loadInternal, which reads that file, checks the timestamp and rebuilds sections
 * through parseRows and parseItems. Malformed entries are dropped during parsing rather than
 * failing the whole load.
 */
package com.obrivio.tv.ui.fire

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the last enriched row list per mode. Saved rows expire after
 * 12 hours for [load]. Only rows containing at least one item with artwork
 * or a TMDB id are stored, and only when enough items overall are enriched.
 */
class EnrichedRowsStore(context: Context) {

    /**
     * Taken from the application context, so the store does not hold on to an Activity; both mode
     * files and their temp files live here.
     */
    private val dir: File = context.applicationContext.filesDir

    /**
     * Fresh-only read: returns null once the file is older than TTL_MS, even if it still parses.
     */
    fun load(mode: FireBrowseMode): List<FireRowSection>? = loadInternal(mode, allowStale = false)

    /**
     * Loads the persisted enriched rows for [mode] regardless of TTL age.
     *
     * Returns null if no file exists, the file is unparseable, or it holds no rows.
     */
    fun loadLastKnown(mode: FireBrowseMode): List<FireRowSection>? = loadInternal(mode, allowStale = true)

    private fun loadInternal(mode: FireBrowseMode, allowStale: Boolean): List<FireRowSection>? {
        val file = fileForMode(mode)
        if (!file.exists()) return null
        return runCatching {
            val root = JSONObject(file.readText())
            val savedAt = root.optLong("savedAtMs", 0L)
            // A missing or non-positive savedAtMs makes even loadLastKnown return null; this
            // return leaves loadInternal directly from inside the inline runCatching block.
            if (savedAt <= 0L) return null
            // Example: a file saved 13 hours ago is 46,800,000 ms old, which exceeds 43,200,000,
            // so load returns null while loadLastKnown still returns its rows.
            if (!allowStale && System.currentTimeMillis() - savedAt > TTL_MS) return null
            val rows = root.optJSONArray("rows") ?: JSONArray()
            val parsed = parseRows(rows)
            // A JSON or I/O exception anywhere above is caught by runCatching and becomes null.
            if (parsed.isEmpty()) null else parsed
        }.getOrNull()
    }

    fun save(mode: FireBrowseMode, rows: List<FireRowSection>) {
        // Only persist rows that have at least one item with artwork or a TMDB id.
        val total = rows.sumOf { it.items.size }
        // Empty input writes nothing and leaves any earlier file in place; it also keeps the ratio
        // below from dividing by zero.
        if (total == 0) return
        val matched = rows.sumOf { section -> section.items.count { it.imageUrl.isNotBlank() || it.tmdbId.isNotBlank() } }
        // Example: 20 items with 2 enriched gives 0.10, below 0.15, so nothing is saved; with 3
        // enriched the ratio reaches 0.15 and saving continues.
        if (matched.toFloat() / total < MIN_ENRICHED_FRACTION) return

        // Whole sections without any enriched item are dropped, but kept sections retain all their
        // items, including unenriched ones.
        val keep = rows.filter { section -> section.items.any { it.imageUrl.isNotBlank() || it.tmdbId.isNotBlank() } }
        if (keep.isEmpty()) return
        runCatching {
            val payload = JSONObject().apply {
                put("savedAtMs", System.currentTimeMillis())
                put("mode", mode.name)
                put("rows", rowsToJson(keep))
            }
            val target = fileForMode(mode)
            // The payload goes to a side file first, so the target is only replaced by the rename.
            // The result of renameTo is not checked, and runCatching means save never throws.
            val tmp = File(dir, "${target.name}.tmp")
            tmp.writeText(payload.toString())
            tmp.renameTo(target)
        }
    }

    fun clear(mode: FireBrowseMode) {
        // Errors and the result of delete are both ignored.
        runCatching { fileForMode(mode).delete() }
    }

    private fun rowsToJson(rows: List<FireRowSection>): JSONArray {
        val arr = JSONArray()
        rows.forEach { section ->
            arr.put(JSONObject().apply {
                // Enum names are stored, so parseRows can rebuild them with valueOf; a name that
                // no longer matches a constant makes that row be skipped.
                put("type", section.type.name)
                put("title", section.title)
                put("categoryId", section.categoryId)
                put("items", itemsToJson(section.items))
            })
        }
        return arr
    }

    private fun itemsToJson(items: List<FireContentItem>): JSONArray {
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(JSONObject().apply {
                put("id", item.id)
                put("title", item.title)
                put("sourceTitle", item.sourceTitle)
                put("type", item.type.name)
                put("categoryId", item.categoryId)
                put("imageUrl", item.imageUrl)
                put("sourceImageUrl", item.sourceImageUrl)
                put("backdropUrl", item.backdropUrl)
                put("sourceBackdropUrl", item.sourceBackdropUrl)
                put("logoUrl", item.logoUrl)
                put("overview", item.overview)
                put("year", item.year)
                put("rating", item.rating)
                put("runtimeOrSeasons", item.runtimeOrSeasons)
                put("playableUrl", item.playableUrl)
                put("tmdbId", item.tmdbId)
                put("matchConfidence", item.matchConfidence)
            })
        }
        return arr
    }

    private fun parseRows(arr: JSONArray): List<FireRowSection> {
        val out = mutableListOf<FireRowSection>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val typeName = obj.optString("type").trim()
            // Rows with an unknown type are skipped, as are rows left with no valid items after
            // parsing.
            val type = runCatching { FireRowType.valueOf(typeName) }.getOrNull() ?: continue
            val items = parseItems(obj.optJSONArray("items") ?: JSONArray())
            if (items.isEmpty()) continue
            out.add(
                FireRowSection(
                    type = type,
                    title = obj.optString("title").trim(),
                    categoryId = obj.optString("categoryId").trim(),
                    items = items
                )
            )
        }
        return out
    }

    private fun parseItems(arr: JSONArray): List<FireContentItem> {
        val out = mutableListOf<FireContentItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optString("id").trim()
            // Items with a blank id or an unknown type are dropped; a blank title is replaced by
            // "Untitled".
            if (id.isBlank()) continue
            val typeName = obj.optString("type").trim()
            val type = runCatching { FireContentType.valueOf(typeName) }.getOrNull() ?: continue
            out.add(
                FireContentItem(
                    id = id,
                    title = obj.optString("title").trim().ifBlank { "Untitled" },
                    sourceTitle = obj.optString("sourceTitle").trim(),
                    type = type,
                    categoryId = obj.optString("categoryId").trim(),
                    imageUrl = obj.optString("imageUrl").trim(),
                    sourceImageUrl = obj.optString("sourceImageUrl").trim(),
                    backdropUrl = obj.optString("backdropUrl").trim(),
                    sourceBackdropUrl = obj.optString("sourceBackdropUrl").trim(),
                    logoUrl = obj.optString("logoUrl").trim(),
                    overview = obj.optString("overview").trim(),
                    year = obj.optString("year").trim(),
                    rating = obj.optString("rating").trim(),
                    runtimeOrSeasons = obj.optString("runtimeOrSeasons").trim(),
                    playableUrl = obj.optString("playableUrl").trim(),
                    tmdbId = obj.optString("tmdbId").trim(),
                    matchConfidence = obj.optDouble("matchConfidence", 0.0)
                )
            )
        }
        return out
    }

    /**
     * Any mode other than MOVIES shares the series file.
     */
    private fun fileForMode(mode: FireBrowseMode): File =
        File(dir, if (mode == FireBrowseMode.MOVIES) FILE_MOVIES else FILE_SERIES)

    companion object {
        private const val FILE_MOVIES = "enriched_rows_movies.json"
        private const val FILE_SERIES = "enriched_rows_series.json"
        // 12 hours is 43,200,000 ms.
        private const val TTL_MS = 12L * 60L * 60L * 1000L
        private const val MIN_ENRICHED_FRACTION = 0.15f
    }
}
