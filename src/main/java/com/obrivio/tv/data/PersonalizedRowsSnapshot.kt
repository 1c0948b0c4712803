/*
 * Keeps one JSON snapshot of the personalized home rows in the app's files directory, plus an
 * in-memory copy of the same state. preload reads and checks the file off the main thread and
 * fills the cache, which getMemCached then returns. save serialises the rows, replaces the file
 * and updates the cache, and clear empties both. loadFromDisk rejects files that are too small,
 * undated, older than 24 hours or unparseable. It also drops single rows and items that cannot be
 * rebuilt, so a partly damaged snapshot still yields whatever rows remain intact.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.ui.fire.FireBrowseMode
import com.obrivio.tv.ui.fire.FireContentItem
import com.obrivio.tv.ui.fire.FireContentType
import com.obrivio.tv.ui.fire.FireHomeState
import com.obrivio.tv.ui.fire.FireProviderStatus
import com.obrivio.tv.ui.fire.FireRowSection
import com.obrivio.tv.ui.fire.FireRowType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the personalized homepage rows to disk so that on the next
 * cold start they can be shown from this snapshot while fresh rows are
 * being built.
 */
object PersonalizedRowsSnapshot {

    private const val TAG = "PersonalizedSnapshot"
    /**
     * The name is shared by save, clear and loadFromDisk through fileFor, so renaming it leaves
     * any earlier file unread.
     */
    private const val FILE_NAME = "personalized_snapshot_v1.json"

    /** Maximum age of the snapshot before it's considered stale. 24h. */
    private const val TTL_MS = 24L * 60L * 60L * 1000L

    /** In-memory copy populated by [preload] on cold-start, or set by save(). */
    @Volatile
    private var memCache: FireHomeState? = null

    /** Return the in-memory cached snapshot (or null). */
    fun getMemCached(): FireHomeState? = memCache

    /**
     * Pre-load the personalized snapshot from disk into memory.
     * Returns the result of the log call.
     */
    suspend fun preload(context: Context): Int = withContext(Dispatchers.IO) {
        // t0 times only the disk read and parse, for the log line.
        val t0 = System.currentTimeMillis()
        val state = loadFromDisk(context)
        // On a miss memCache is left as it was, so a state set earlier by save in this process is
        // kept.
        if (state != null) {
            memCache = state
            val rows = state.rows.size
            val items = state.rows.sumOf { it.items.size }
            // Log.i returns an Int, and it ends each if/else branch, so its value becomes the
            // result of withContext and of preload.
            Log.i(TAG,
                "PRELOADED rows=$rows items=$items " +
                "elapsed=${System.currentTimeMillis() - t0}ms")
        } else {
            Log.i(TAG, "PRELOAD_MISS no valid snapshot on disk")
        }
    }

    /**
     * Save the personalized homepage rows to disk. Nothing is saved
     * when the state has no rows.
     */
    fun save(context: Context, state: FireHomeState) {
        // An empty state returns before touching the file or the cache, so the previous snapshot
        // stays in place.
        if (state.rows.isEmpty()) return
        try {
            val rowsJson = JSONArray().apply {
                state.rows.forEach { row ->
                    put(JSONObject().apply {
                        put("type", row.type.name)
                        put("title", row.title)
                        // A null categoryId is stored as an empty string, so after loading it
                        // comes back as "" rather than null.
                        put("categoryId", row.categoryId ?: "")
                        put("items", JSONArray().apply {
                            row.items.forEach { item ->
                                put(JSONObject().apply {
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
                        })
                    })
                }
            }
            // rowCount and itemCount are written for reference only; loadFromDisk reads just
            // savedAtMs and rows.
            val root = JSONObject().apply {
                put("savedAtMs", System.currentTimeMillis())
                put("rowCount", state.rows.size)
                put("itemCount", state.rows.sumOf { it.items.size })
                put("rows", rowsJson)
            }
            val f = fileFor(context)
            // The whole JSON goes to a sibling .tmp file that is then renamed over the target, so
            // the target is replaced in one step rather than rewritten in place.
            val tmp = File(f.parentFile, "${f.name}.tmp")
            tmp.writeText(root.toString())
            tmp.renameTo(f)
            // The cache is updated only after the write and rename return without throwing; any
            // exception skips this line and leaves the old cache.
            memCache = state // keep in memory too
            Log.i(TAG, "SAVED rows=${state.rows.size} " +
                    "items=${state.rows.sumOf { it.items.size }} " +
                    "bytes=${f.length()}")
        } catch (t: Throwable) {
            Log.w(TAG, "SAVE_FAILED", t)
        }
    }

    /** Clear the snapshot from memory and disk. */
    fun clear(context: Context) {
        // Memory is cleared first and unconditionally, so getMemCached returns null even if the
        // file delete throws.
        memCache = null
        try {
            fileFor(context).delete()
        } catch (_: Throwable) {
        }
    }

    private fun fileFor(context: Context): File {
        // Because the directory is created here, every caller, a load included, may create
        // row_cache as a side effect.
        val dir = File(context.filesDir, "row_cache")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, FILE_NAME)
    }

    private fun loadFromDisk(context: Context): FireHomeState? {
        try {
            val f = fileFor(context)
            // Files under 50 bytes are treated as absent without being parsed.
            if (!f.exists() || f.length() < 50) return null
            val root = JSONObject(f.readText())
            val savedAtMs = root.optLong("savedAtMs", 0)
            // A missing savedAtMs makes optLong return 0, so the snapshot is rejected here.
            if (savedAtMs <= 0) return null
            // TTL_MS is 86,400,000 ms. A file saved 30 hours ago is 108,000,000 ms old, so it
            // fails this check and logs age=30h.
            if (System.currentTimeMillis() - savedAtMs > TTL_MS) {
                Log.i(TAG, "STALE age=${(System.currentTimeMillis() - savedAtMs) / 3600000}h — skipping")
                return null
            }
            val rowsJson = root.optJSONArray("rows") ?: return null
            val rows = mutableListOf<FireRowSection>()
            for (ri in 0 until rowsJson.length()) {
                val rj = rowsJson.optJSONObject(ri) ?: continue
                // An unknown or missing enum name makes valueOf throw. runCatching turns that into
                // null, and the row is skipped instead of failing the whole load.
                val type = runCatching {
                    FireRowType.valueOf(rj.optString("type"))
                }.getOrNull() ?: continue
                val title = rj.optString("title").trim()
                // Rows with blank titles are dropped.
                if (title.isBlank()) continue
                val categoryId = rj.optString("categoryId").trim()
                val itemsJson = rj.optJSONArray("items") ?: continue
                val items = mutableListOf<FireContentItem>()
                for (ii in 0 until itemsJson.length()) {
                    val ij = itemsJson.optJSONObject(ii) ?: continue
                    // Items with an unrecognised type are skipped in the same way, and the other
                    // items in the row are kept.
                    val itemType = runCatching {
                        FireContentType.valueOf(ij.optString("type"))
                    }.getOrNull() ?: continue
                    items.add(FireContentItem(
                        id = ij.optString("id"),
                        title = ij.optString("title"),
                        sourceTitle = ij.optString("sourceTitle"),
                        type = itemType,
                        categoryId = ij.optString("categoryId"),
                        imageUrl = ij.optString("imageUrl"),
                        sourceImageUrl = ij.optString("sourceImageUrl"),
                        backdropUrl = ij.optString("backdropUrl"),
                        sourceBackdropUrl = ij.optString("sourceBackdropUrl"),
                        logoUrl = ij.optString("logoUrl"),
                        overview = ij.optString("overview"),
                        sourceOverview = ij.optString("sourceOverview"),
                        year = ij.optString("year"),
                        rating = ij.optString("rating"),
                        runtimeOrSeasons = ij.optString("runtimeOrSeasons"),
                        playableUrl = ij.optString("playableUrl"),
                        tmdbId = ij.optString("tmdbId"),
                        matchConfidence = ij.optDouble("matchConfidence", 0.0),
                        isWatched = ij.optBoolean("isWatched", false)
                    ))
                }
                // A row whose items were all skipped is dropped, so every returned row has at
                // least one item.
                if (items.isNotEmpty()) {
                    rows.add(FireRowSection(
                        type = type,
                        title = title,
                        items = items,
                        categoryId = categoryId
                    ))
                }
            }
            if (rows.isEmpty()) return null
            Log.i(TAG, "LOADED rows=${rows.size} age=${(System.currentTimeMillis() - savedAtMs) / 1000}s")
            // mode and providerStatus are not stored in the file, so every restored state gets
            // MOVIES and ACTIVE. The hero is the first item of the first surviving row.
            return FireHomeState(
                mode = FireBrowseMode.MOVIES,
                providerStatus = FireProviderStatus.ACTIVE,
                rows = rows,
                initialHero = rows.firstOrNull()?.items?.firstOrNull()
            )
        } catch (t: Throwable) {
            // Any read or parse error, such as malformed JSON, is reported as no snapshot without
            // logging.
            return null
        }
    }
}
