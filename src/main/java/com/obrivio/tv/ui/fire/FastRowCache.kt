/*
 * Keeps built Fire TV row lists per browse mode in a process-wide concurrent map, backed by one
 * JSON file per mode under the app's files directory. save writes rows to disk and then puts them
 * in memory. load answers from memory first and otherwise falls back to loadFromDisk, which
 * parses, validates and ages the file and fills the map on success. preloadAll runs that disk path
 * for every mode at once so that later loads hit memory.
 */
package com.obrivio.tv.ui.fire

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Disk cache for fully built Fire TV rows.
 *
 * Rows are returned from an in-memory map when present. Otherwise they are
 * loaded from a JSON file on disk, one file per browse mode.
 *
 * Files older than 12 hours are ignored.
 */
object FastRowCache {

    private const val TAG = "FastRowCache"
    /**
     * 12 h × 60 min × 60 s × 1,000 ms = 43,200,000 ms; loadFromDisk rejects a file whose savedAtMs
     * is further than this behind the current clock.
     */
    private const val TTL_MS = 12 * 60 * 60 * 1_000L
    /**
     * Caps only the items written to disk per row in save; the rows save keeps in memory still
     * hold every item.
     */
    private const val MAX_ITEMS_PER_ROW = 100

    // In-memory tier: serves re-entry within the same process instantly.
    private val memCache = java.util.concurrent.ConcurrentHashMap<FireBrowseMode, List<FireRowSection>>()

    /**
     * Reads memory only and never touches disk, so it returns null until save, load or preloadAll
     * has filled the mode.
     */
    fun getMemCached(mode: FireBrowseMode): List<FireRowSection>? = memCache[mode]

    /**
     * Empties memory only; the disk files stay, so the next load for each mode reparses its file
     * if it is still within TTL_MS.
     */
    fun clearMemCache() {
        memCache.clear()
        android.util.Log.i(TAG, "CLEAR_MEM_CACHE — all modes evicted")
    }

    /**
     * Preloads disk rows into memCache for every mode, loading all modes in parallel.
     */
    suspend fun preloadAll(context: android.content.Context) {
        // t0 is shared by all tasks, so each PRELOAD_DONE elapsed value counts from the start of
        // the whole preload, not from that mode's own read.
        val t0 = System.currentTimeMillis()
        coroutineScope {
            // One async task per enum entry runs on the IO dispatcher, and coroutineScope does not
            // return until every task has been awaited.
            FireBrowseMode.entries.map { mode ->
                async(Dispatchers.IO) {
                    if (memCache.containsKey(mode)) {
                        android.util.Log.i(TAG, "PRELOAD_SKIP mode=${mode} already_in_memory")
                        return@async
                    }
                    // A missing, expired, unreadable or empty file yields null, and the mode stays
                    // out of memory.
                    val rows = loadFromDisk(context, mode) ?: return@async
                    memCache.putIfAbsent(mode, rows)
                    android.util.Log.i(TAG, "PRELOAD_DONE mode=$mode rows=${rows.size} elapsed=${System.currentTimeMillis() - t0}ms")
                }
            }.forEach { it.await() }
        }
        android.util.Log.i(TAG, "PRELOAD_ALL_DONE total_elapsed=${System.currentTimeMillis() - t0}ms")
    }

    /**
     * Creates the row_cache directory on every call if it is absent, so load and exists create it
     * too; MOVIES maps to rows_movies.json and TV to rows_tv.json.
     */
    private fun fileFor(context: android.content.Context, mode: FireBrowseMode): File {
        val dir = File(context.filesDir, "row_cache")
        if (!dir.exists()) dir.mkdirs()
        val modeName = mode.name.lowercase()
        return File(dir, "rows_$modeName.json")
    }

    /** Persists [rows] to disk for [mode] and stores them in memory. */
    fun save(context: android.content.Context, mode: FireBrowseMode, rows: List<FireRowSection>) {
        // Any exception during serialization or writing is caught and logged, and memory then
        // stays unchanged because the map update follows the write.
        runCatching {
            val rowsJson = JSONArray()
            rows.forEach { section ->
                rowsJson.put(JSONObject().apply {
                    put("type", section.type.name)
                    put("title", section.title)
                    // A null category is stored as an empty string; loadFromDisk turns blank back
                    // into null and then hands the section an empty string.
                    put("categoryId", section.categoryId.orEmpty())
                    val itemsJson = JSONArray()
                    section.items.take(MAX_ITEMS_PER_ROW).forEach { item ->
                        itemsJson.put(JSONObject().apply {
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
                            put("sourceOverview", item.sourceOverview)
                            put("year", item.year)
                            put("rating", item.rating)
                            put("runtimeOrSeasons", item.runtimeOrSeasons)
                            put("playableUrl", item.playableUrl)
                            put("tmdbId", item.tmdbId)
                            put("matchConfidence", item.matchConfidence)
                            put("isWatched", item.isWatched)
                        })
                    }
                    put("items", itemsJson)
                })
            }
            val root = JSONObject().apply {
                put("savedAtMs", System.currentTimeMillis())
                put("rowCount", rows.size)
                put("rows", rowsJson)
            }
            val target = fileFor(context, mode)
            // The JSON goes first to a sibling rows_<mode>.json.tmp file and is then renamed onto
            // the target name, so the final file is not written in place.
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeText(root.toString())
            tmp.renameTo(target)
            // Memory gets the caller's full list, not the truncated copy on disk.
            memCache[mode] = rows
            android.util.Log.i(TAG, "SAVED mode=${mode.name} rows=${rows.size} file=${target.name} bytes=${target.length()}")
        }.onFailure { e ->
            android.util.Log.w(TAG, "SAVE_FAILED mode=${mode.name}", e)
        }
    }

    /**
     * Returns cached rows for [mode], or null on a cache miss.
     * Memory hit is instant; disk hit reads and parses the JSON file.
     */
    fun load(context: android.content.Context, mode: FireBrowseMode): List<FireRowSection>? {
        // A memory hit returns the stored list without checking file age, so rows keep being
        // served past TTL_MS until clearMemCache or a new save.
        memCache[mode]?.let { rows ->
            android.util.Log.i(TAG, "MEM_HIT mode=$mode rows=${rows.size}")
            return rows
        }
        return loadFromDisk(context, mode)
    }

    /**
     * Each early return null leaves this function directly and skips the caching step at the end;
     * any thrown exception becomes null through getOrNull.
     */
    private fun loadFromDisk(context: android.content.Context, mode: FireBrowseMode): List<FireRowSection>? {
        return runCatching {
            val file = fileFor(context, mode)
            if (!file.exists()) return null
            val text = file.readText()
            val root = JSONObject(text)
            val savedAt = root.optLong("savedAtMs", 0L)
            // optLong yields 0 when savedAtMs is missing, so such a file counts as a miss.
            if (savedAt <= 0L) return null
            // Example: a file saved 43,200,001 ms ago is rejected, while one saved exactly
            // 43,200,000 ms ago is accepted.
            if (System.currentTimeMillis() - savedAt > TTL_MS) return null
            val rowsJson = root.optJSONArray("rows") ?: return null
            val out = ArrayList<FireRowSection>(rowsJson.length())
            for (index in 0 until rowsJson.length()) {
                val rowJson = rowsJson.optJSONObject(index) ?: continue
                // valueOf throws on an unknown name; runCatching turns that into null and the
                // whole row is skipped.
                val type = runCatching { FireRowType.valueOf(rowJson.optString("type")) }.getOrNull() ?: continue
                val title = rowJson.optString("title").trim()
                if (title.isBlank()) continue
                val categoryId = rowJson.optString("categoryId").trim().takeIf { it.isNotBlank() }
                val itemsJson = rowJson.optJSONArray("items") ?: continue
                val items = ArrayList<FireContentItem>(itemsJson.length())
                for (ii in 0 until itemsJson.length()) {
                    val itemJson = itemsJson.optJSONObject(ii) ?: continue
                    // Items with an unknown type are dropped; missing string fields read back as
                    // empty strings through optString, and missing numbers and flags fall back to
                    // 0.0 and false.
                    val itemType = runCatching { FireContentType.valueOf(itemJson.optString("type")) }.getOrNull() ?: continue
                    items.add(
                        FireContentItem(
                            id = itemJson.optString("id"),
                            title = itemJson.optString("title"),
                            sourceTitle = itemJson.optString("sourceTitle"),
                            type = itemType,
                            categoryId = itemJson.optString("categoryId"),
                            imageUrl = itemJson.optString("imageUrl"),
                            sourceImageUrl = itemJson.optString("sourceImageUrl"),
                            backdropUrl = itemJson.optString("backdropUrl"),
                            sourceBackdropUrl = itemJson.optString("sourceBackdropUrl"),
                            logoUrl = itemJson.optString("logoUrl"),
                            overview = itemJson.optString("overview"),
                            sourceOverview = itemJson.optString("sourceOverview"),
                            year = itemJson.optString("year"),
                            rating = itemJson.optString("rating"),
                            runtimeOrSeasons = itemJson.optString("runtimeOrSeasons"),
                            playableUrl = itemJson.optString("playableUrl"),
                            tmdbId = itemJson.optString("tmdbId"),
                            matchConfidence = itemJson.optDouble("matchConfidence", 0.0),
                            isWatched = itemJson.optBoolean("isWatched", false)
                        )
                    )
                }
                // A row that had no items, or whose items were all dropped, is left out.
                if (items.isNotEmpty()) out.add(FireRowSection(type, title, items, categoryId.orEmpty()))
            }
            android.util.Log.i(TAG, "LOADED mode=${mode.name} rows=${out.size} age=${(System.currentTimeMillis()-savedAt)/1000}s")
            out
        }.getOrNull()?.takeIf { it.isNotEmpty() }?.also { rows ->
            memCache.putIfAbsent(mode, rows)
        }
    }

    /**
     * Only checks that the file exists and is over 100 bytes; it neither parses the file nor
     * checks its age, so true does not guarantee that load returns rows.
     */
    fun exists(context: android.content.Context, mode: FireBrowseMode): Boolean {
        val file = fileFor(context, mode)
        return file.exists() && file.length() > 100L
    }
}
