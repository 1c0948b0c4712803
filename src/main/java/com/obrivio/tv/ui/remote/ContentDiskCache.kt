/*
 * Saves the latest live, movie and series catalogs in one private SharedPreferences file and
 * rebuilds them on a later read. A write encodes the lists into a compact JSON object, stores it
 * as a string, and stores the current time under its own key. A read requires a non-zero timestamp
 * and a stored string before it decodes the JSON back into model lists and wraps them in a
 * snapshot with the save time. Movies and series share the same encoders and the same JSON shape,
 * and differ only in their key pair.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists TV catalog payloads (live, movies, series) to SharedPreferences as
 * JSON, together with the time they were saved, so the last successful fetch
 * can be shown again later.
 *
 * A new write overwrites the previous snapshot; failures are logged and never
 * delete stored data. Read failures yield null.
 */
object ContentDiskCache {

    /**
     * Each catalog keeps its JSON under one key and its save time under another, so readers can
     * check the timestamp without parsing the JSON.
     */
    private const val PREFS = "hudson_content_cache_v1"
    private const val LIVE_DATA = "live_v2"
    private const val LIVE_AT = "live_at_ms"
    private const val MOVIES_DATA = "movies_v2"
    private const val MOVIES_AT = "movies_at_ms"
    private const val SERIES_DATA = "series_v2"
    private const val SERIES_AT = "series_at_ms"
    private const val TAG = "ContentDiskCache"

    /** Snapshots older than this are reported as expired. */
    private const val CACHE_TTL_MS = 7L * 24L * 60L * 60L * 1000L   // 7 days

    data class LiveSnapshot(
        val categories: List<RemoteCatalogStore.LiveCategory>,
        val channels: List<RemoteCatalogStore.LiveChannel>,
        val savedAtMs: Long,
    ) {
        /**
         * The test is strict, so a snapshot exactly seven days old is not yet expired. If the
         * device clock moves back before savedAtMs, the difference is negative and the snapshot
         * counts as fresh.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() - savedAtMs > CACHE_TTL_MS
        fun isEmpty(): Boolean = categories.isEmpty() && channels.isEmpty()
    }

    data class VodSnapshot(
        val categories: List<RemoteCatalogStore.VodCategory>,
        val itemsByCategory: Map<String, List<RemoteCatalogStore.VodItem>>,
        val savedAtMs: Long,
    ) {
        fun isExpired(): Boolean = System.currentTimeMillis() - savedAtMs > CACHE_TTL_MS
        /**
         * Only categories are checked, so a snapshot with categories but no items is not empty.
         */
        fun isEmpty(): Boolean = categories.isEmpty()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- Live ----------------------------------------------------------

    fun readLive(ctx: Context): LiveSnapshot? {
        // runCatching is inline, so each return null below exits readLive directly. Malformed JSON
        // or any other exception is turned into null by getOrNull.
        return runCatching {
            val p = prefs(ctx)
            val at = p.getLong(LIVE_AT, 0L)
            // A timestamp of 0 is the default for a missing key and is read as never written.
            if (at == 0L) return null
            val data = p.getString(LIVE_DATA, null) ?: return null
            val obj = JSONObject(data)
            // A missing "cats" or "channels" array decodes to an empty list rather than failing.
            LiveSnapshot(
                categories = decodeLiveCats(obj.optJSONArray("cats")),
                channels = decodeLiveChannels(obj.optJSONArray("channels")),
                savedAtMs = at,
            )
        }.getOrNull()
    }

    fun writeLive(
        ctx: Context,
        cats: List<RemoteCatalogStore.LiveCategory>,
        channels: List<RemoteCatalogStore.LiveChannel>,
    ) {
        runCatching {
            val blob = JSONObject().apply {
                put("cats", encodeLiveCats(cats))
                put("channels", encodeLiveChannels(channels))
            }
            // Putting the JSON and its timestamp in one editor commits them together, so a read
            // never pairs new data with an old time. apply() persists asynchronously, and the time
            // recorded is when the snapshot is written, not when the data was fetched.
            prefs(ctx).edit()
                .putString(LIVE_DATA, blob.toString())
                .putLong(LIVE_AT, System.currentTimeMillis())
                .apply()
            // This log runs only if encoding and queuing the write did not throw.
            Log.d(TAG, "writeLive cats=${cats.size} channels=${channels.size}")
        }.onFailure { Log.e(TAG, "writeLive failed", it) }
    }

    // ---- Movies --------------------------------------------------------

    fun readMovies(ctx: Context): VodSnapshot? = readVod(ctx, MOVIES_DATA, MOVIES_AT)

    fun writeMovies(
        ctx: Context,
        cats: List<RemoteCatalogStore.VodCategory>,
        items: Map<String, List<RemoteCatalogStore.VodItem>>,
    ) = writeVod(ctx, MOVIES_DATA, MOVIES_AT, cats, items, "movies")

    // ---- Series --------------------------------------------------------

    fun readSeries(ctx: Context): VodSnapshot? = readVod(ctx, SERIES_DATA, SERIES_AT)

    fun writeSeries(
        ctx: Context,
        cats: List<RemoteCatalogStore.VodCategory>,
        items: Map<String, List<RemoteCatalogStore.VodItem>>,
    ) = writeVod(ctx, SERIES_DATA, SERIES_AT, cats, items, "series")

    // ---- Internals -----------------------------------------------------

    private fun readVod(ctx: Context, dataKey: String, atKey: String): VodSnapshot? {
        // Does the same as readLive, but decodes into categories plus items grouped by category
        // id.
        return runCatching {
            val p = prefs(ctx)
            val at = p.getLong(atKey, 0L)
            if (at == 0L) return null
            val data = p.getString(dataKey, null) ?: return null
            val obj = JSONObject(data)
            VodSnapshot(
                categories = decodeVodCats(obj.optJSONArray("cats")),
                itemsByCategory = decodeVodItems(obj.optJSONArray("items")),
                savedAtMs = at,
            )
        }.getOrNull()
    }

    /**
     * The label is used only in log messages.
     */
    private fun writeVod(
        ctx: Context, dataKey: String, atKey: String,
        cats: List<RemoteCatalogStore.VodCategory>,
        items: Map<String, List<RemoteCatalogStore.VodItem>>,
        label: String,
    ) {
        runCatching {
            val blob = JSONObject().apply {
                put("cats", encodeVodCats(cats))
                put("items", encodeVodItems(items))
            }
            prefs(ctx).edit()
                .putString(dataKey, blob.toString())
                .putLong(atKey, System.currentTimeMillis())
                .apply()
            // Items are counted across all categories. For example, {"a":[x,y],"b":[z]} logs
            // items=3.
            Log.d(TAG, "write $label cats=${cats.size} items=${items.values.sumOf { it.size }}")
        }.onFailure { Log.e(TAG, "write $label failed", it) }
    }

    // ---- Encoders ------------------------------------------------------

    private fun encodeLiveCats(cats: List<RemoteCatalogStore.LiveCategory>): JSONArray {
        val arr = JSONArray()
        cats.forEach { c ->
            arr.put(JSONObject().apply {
                // Keys are shortened to one letter to keep the stored string small. The decoder
                // must read the same names.
                put("id", c.id); put("t", c.title)
            })
        }
        return arr
    }

    private fun encodeLiveChannels(channels: List<RemoteCatalogStore.LiveChannel>): JSONArray {
        val arr = JSONArray()
        channels.forEach { ch ->
            arr.put(JSONObject().apply {
                put("cid", ch.categoryId)
                put("id", ch.id)
                put("t", ch.title)
                // Null URLs are left out instead of being written as JSON null. The decoder turns
                // a missing key back into null.
                ch.logoUrl?.let { put("logo", it) }
                ch.streamUrl?.let { put("url", it) }
            })
        }
        return arr
    }

    private fun encodeVodCats(cats: List<RemoteCatalogStore.VodCategory>): JSONArray {
        val arr = JSONArray()
        cats.forEach { c ->
            arr.put(JSONObject().apply {
                put("id", c.id); put("t", c.title)
            })
        }
        return arr
    }

    /**
     * The map is flattened into one array, and each item carries its category id as "cid". A
     * category whose list is empty leaves no trace in the array, so it is missing from the decoded
     * map.
     */
    private fun encodeVodItems(items: Map<String, List<RemoteCatalogStore.VodItem>>): JSONArray {
        val arr = JSONArray()
        items.forEach { (catId, list) ->
            list.forEach { item ->
                arr.put(JSONObject().apply {
                    put("cid", catId)
                    put("id", item.id); put("t", item.title)
                    item.posterUrl?.let { put("p", it) }
                    item.synopsis?.let { put("syn", it) }
                })
            }
        }
        return arr
    }

    // ---- Decoders ------------------------------------------------------

    private fun decodeLiveCats(arr: JSONArray?): List<RemoteCatalogStore.LiveCategory> {
        val out = mutableListOf<RemoteCatalogStore.LiveCategory>()
        // A null array gives zero iterations. Entries that are not JSON objects are skipped by the
        // continue.
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr?.optJSONObject(i) ?: continue
            out += RemoteCatalogStore.LiveCategory(
                id = o.optString("id"),
                title = o.optString("t"),
            )
        }
        return out
    }

    private fun decodeLiveChannels(arr: JSONArray?): List<RemoteCatalogStore.LiveChannel> {
        val out = mutableListOf<RemoteCatalogStore.LiveChannel>()
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr?.optJSONObject(i) ?: continue
            out += RemoteCatalogStore.LiveChannel(
                categoryId = o.optString("cid"),
                id = o.optString("id"),
                title = o.optString("t"),
                logoUrl = o.optString("logo").ifBlank { null },
                streamUrl = o.optString("url").ifBlank { null },
            )
        }
        return out
    }

    private fun decodeVodCats(arr: JSONArray?): List<RemoteCatalogStore.VodCategory> {
        val out = mutableListOf<RemoteCatalogStore.VodCategory>()
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr?.optJSONObject(i) ?: continue
            out += RemoteCatalogStore.VodCategory(
                id = o.optString("id"),
                title = o.optString("t"),
            )
        }
        return out
    }

    private fun decodeVodItems(arr: JSONArray?): Map<String, List<RemoteCatalogStore.VodItem>> {
        // A linked map keeps categories in the order their first item appears in the array.
        val byCat = linkedMapOf<String, MutableList<RemoteCatalogStore.VodItem>>()
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr?.optJSONObject(i) ?: continue
            val catId = o.optString("cid")
            // Items with a missing or blank category id are dropped, so anything written under a
            // blank key is not restored.
            if (catId.isBlank()) continue
            // getOrPut creates the list on the first item of each category. Later items are
            // appended to it in array order.
            val list = byCat.getOrPut(catId) { mutableListOf() }
            list += RemoteCatalogStore.VodItem(
                id = o.optString("id"),
                title = o.optString("t"),
                posterUrl = o.optString("p").ifBlank { null },
                synopsis = o.optString("syn").ifBlank { null },
            )
        }
        return byCat
    }
}
