/*
 * Keeps the movie and series catalogs in two JSON files in the app's files directory, in one
 * process-wide in-memory copy per mode, and, when vodDbMode is on, in SQLite under MERGED_PID.
 * save writes the file through a temp file, then replaces the in-memory copy and mirrors the
 * catalog to SQLite. load and loadLastKnown try the in-memory copy first, then SQLite
 * (loadLastKnown only), then parse the file, which refills memory and seeds an empty SQLite store.
 * Every copy is tagged with the server fingerprint, and a fresh load needs an exact tag match plus
 * the 7-day TTL. findById and findByTitleKey try the faster sources first, then stream the file
 * item by item until a match.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import android.util.Log
import com.obrivio.tv.device.DeviceProfileRegistry
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.OutputStreamWriter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists VOD (movies) and series catalogs locally so warm launches can skip
 * bulk requests. Entries expire after 7 days.
 */
class VodCacheStore(context: Context) {

    /**
     * The application context outlives any Activity passed in, and it is what VodDatabase,
     * DeviceProfileRegistry and TelemetryReporter receive here.
     */
    private val appCtx = context.applicationContext
    /**
     * Both cache files and the ".tmp" file written by save live directly in this directory.
     */
    private val cacheDir: File = context.applicationContext.filesDir
    /**
     * serverFingerprint and vodDbMode are read from prefs on each call, so a change to either
     * applies from the next call on.
     */
    private val prefs = AppPreferences.get(context.applicationContext)

    /**
     * savedAtMs is the save time taken from the file or from the SQLite updatedAt, and the TTL
     * check in loadInternal measures age from it.
     */
    data class CachedVod(
        val categories: List<XtreamCategory>,
        val items: List<VodItem>,
        val savedAtMs: Long,
    )

    /**
     * Fresh-only. Returns null unless a copy stored under the current fingerprint is at most 7
     * days old. The SQLite fast path is never used here.
     */
    fun load(mode: String): CachedVod? = loadInternal(mode, allowStale = false)

    /** Offline continuity: last successfully cached catalog (older than TTL or wrong fingerprint). */
    fun loadLastKnown(mode: String): CachedVod? = loadInternal(mode, allowStale = true)

    /** Item count, from SQLite when enabled and populated, otherwise from the last known catalog. */
    fun totalCount(mode: String): Int? {
        // Any throwable from preferences, the database or parsing becomes null, so callers cannot
        // tell "no cache" apart from "failed".
        return try {
            if (AppPreferences.get(appCtx).vodDbMode) {
                // A count of zero is treated as "not populated", for example after clear wrote
                // empty lists, and the JSON path is used instead.
                val count = VodDatabase.get(appCtx).totalItemCount(MERGED_PID, mode)
                if (count > 0) return count
            }
            // This may parse the whole file and fill the in-memory copy as a side effect. It
            // returns null when no file exists.
            loadLastKnown(mode)?.items?.size
        } catch (_: Throwable) { null }
    }

    /**
     * Lookup by stream id (also matching the bare id after "::"). Tries SQLite
     * first when [AppPreferences.vodDbMode] is on, then the hot in-memory
     * catalog, and finally a streaming scan of the JSON cache file.
     */
    fun findById(mode: String, id: String): VodItem? {
        // Stored ids are also trimmed by nextStringOrSkip, so padded input still matches.
        val targetId = id.trim()
        if (targetId.isEmpty()) return null
        // bareId keeps what follows the first "::". For "p1::123" it gives "123", and "123" stays
        // "123". So "123", "p1::123" and "p2::123" all match one another.
        val targetBare = bareId(targetId)
        // Any mode other than "series", ignoring case, means movies, the same rule fileForMode
        // uses.
        val wantSeries = mode.equals("series", ignoreCase = true)
        if (prefs.vodDbMode) {
            // Any database failure falls through to the in-memory and file lookups.
            try {
                val modeTag = if (wantSeries) "series" else "movies"
                val found = VodDatabase.get(appCtx).findById(MERGED_PID, modeTag, targetId)
                if (found != null) {
                    // A row with a blank provider or with MERGED_PID is attributed to
                    // "primary-xtream", the same healing loadInternal applies to bounded rows.
                    return if (found.sourceProviderId.isNotBlank() && found.sourceProviderId != MERGED_PID) found else found.copy(sourceProviderId = "primary-xtream")
                }
            } catch (_: Throwable) {}
        }
        // The in-memory copy is scanned without checking its fingerprint or age, and the first
        // item in list order whose full or bare id matches wins. Unlike findByTitleKey, a miss
        // here still goes on to the file.
        val hot = if (wantSeries) hotCacheSeries else hotCacheMovies
        if (hot != null) {
            for (item in hot.items) {
                if (item.id == targetId || bareId(item.id) == targetBare) return item
            }
        }
        // The scan builds no list. It reads one item object at a time and stops at the first
        // match.
        val f = fileForMode(mode)
        if (!f.exists()) return null
        return try {
            // The return inside this lambda is a non-local return from findById, and use still
            // closes the reader on that path.
            JsonReader(FileReader(f)).use { reader ->
                reader.isLenient = true
                // A top level that is not an object throws, and the catch below turns that into
                // null.
                reader.beginObject()
                while (reader.hasNext()) {
                    // Fields such as savedAtMs, serverFingerprint and categories are skipped, so
                    // neither age nor fingerprint is checked on this path.
                    if (reader.nextName() != "items") {
                        reader.skipValue(); continue
                    }
                    reader.beginArray()
                    while (reader.hasNext()) {
                        reader.beginObject()
                        // These defaults mirror streamParse: missing fields stay "", and a missing
                        // provider means "primary-xtream".
                        var id = ""; var name = ""; var catId = ""; var streamType = ""
                        var coverUrl = ""; var ext = ""; var playable = ""; var src = "primary-xtream"
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "id" -> id = nextStringOrSkip(reader)
                                "name" -> name = nextStringOrSkip(reader)
                                "categoryId" -> catId = nextStringOrSkip(reader)
                                "streamType" -> streamType = nextStringOrSkip(reader)
                                "coverUrl" -> coverUrl = nextStringOrSkip(reader)
                                "containerExtension" -> ext = nextStringOrSkip(reader)
                                "playableUrl" -> playable = nextStringOrSkip(reader)
                                "sourceProviderId" -> src = nextStringOrSkip(reader).ifBlank { "primary-xtream" }
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        if (id == targetId || bareId(id) == targetBare) {
                            // Built as in streamParse: a blank name becomes "Untitled", and a
                            // blank cover or extension becomes null.
                            return VodItem(
                                id = id, name = name.ifBlank { "Untitled" }, categoryId = catId,
                                streamType = streamType, coverUrl = coverUrl.takeIf { it.isNotBlank() },
                                containerExtension = ext.takeIf { it.isNotBlank() },
                                playableUrl = playable, sourceProviderId = src,
                            )
                        }
                    }
                    reader.endArray()
                }
                reader.endObject()
                // Reached only after every item in the file was read without a match.
                null
            }
        } catch (_: Throwable) { null }
    }

    /**
     * Like [findById], but keyed by the normalized title key instead of an exact
     * stream id. Items from [excludeProviderId] are never returned.
     */
    fun findByTitleKey(mode: String, normalizedKey: String, excludeProviderId: String? = null): VodItem? {
        val wantedKey = normalizedKey.trim()
        // A blank key returns null at once, without touching memory or the file.
        if (wantedKey.isEmpty()) return null
        val wantSeries = mode.equals("series", ignoreCase = true)

        // When the hot catalog is loaded it is authoritative; no file scan follows.
        val hot = if (wantSeries) hotCacheSeries else hotCacheMovies
        if (hot != null) {
            for (item in hot.items) {
                if (matchesTitleKey(excludeProviderId, wantSeries, wantedKey, item)) return item
            }
            return null
        }
        // SQLite is never consulted here, and the file is read only when no in-memory copy exists
        // for this mode.
        val f = fileForMode(mode)
        if (!f.exists()) return null
        try {
            JsonReader(FileReader(f)).use { reader ->
                reader.isLenient = true
                reader.beginObject()
                while (reader.hasNext()) {
                    if (reader.nextName() != "items") {
                        reader.skipValue(); continue
                    }
                    reader.beginArray()
                    while (reader.hasNext()) {
                        reader.beginObject()
                        var id = ""; var name = ""; var catId = ""; var streamType = ""
                        var coverUrl = ""; var ext = ""; var playable = ""; var src = "primary-xtream"
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "id" -> id = nextStringOrSkip(reader)
                                "name" -> name = nextStringOrSkip(reader)
                                "categoryId" -> catId = nextStringOrSkip(reader)
                                "streamType" -> streamType = nextStringOrSkip(reader)
                                "coverUrl" -> coverUrl = nextStringOrSkip(reader)
                                "containerExtension" -> ext = nextStringOrSkip(reader)
                                "playableUrl" -> playable = nextStringOrSkip(reader)
                                "sourceProviderId" -> src = nextStringOrSkip(reader).ifBlank { "primary-xtream" }
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        // Excluded items are skipped before a VodItem is built. matchesTitleKey
                        // repeats this check for the in-memory path.
                        if (excludeProviderId != null && src == excludeProviderId) continue
                        val cand = VodItem(
                            id = id, name = name.ifBlank { "Untitled" }, categoryId = catId,
                            streamType = streamType, coverUrl = coverUrl.takeIf { it.isNotBlank() },
                            containerExtension = ext.takeIf { it.isNotBlank() },
                            playableUrl = playable, sourceProviderId = src,
                        )
                        // The item's name is normalized with the series or movie rule and compared
                        // exactly, so the caller must pass a key made by the same MergedVodCatalog
                        // function. The first match in file order wins.
                        if (matchesTitleKey(excludeProviderId, wantSeries, wantedKey, cand)) return cand
                    }
                    reader.endArray()
                }
                reader.endObject()
                return null
            }
        } catch (_: Throwable) { return null }
    }

    /**
     * The order is in-memory copy, then SQLite (stale only), then the JSON file. Each later source
     * refills the in-memory copy for the next call.
     */
    private fun loadInternal(mode: String, allowStale: Boolean): CachedVod? {
        val currentFp = prefs.serverFingerprint
        val wantSeries = mode.equals("series", ignoreCase = true)
        val hot = if (wantSeries) hotCacheSeries else hotCacheMovies
        // Tags are: the exact fingerprint for a checked copy, "?" plus the fingerprint for an
        // unchecked one, and "" after clear or invalidateHotCache.
        val hotFp = if (wantSeries) hotCacheSeriesFingerprint else hotCacheMoviesFingerprint
        // The hot copy is reused only when it was stored under the current server fingerprint.
        // Without allowStale it must also be within TTL_MS of its savedAtMs.
        // A copy read by loadLastKnown, whose fingerprint was not checked, is tagged "?" + the
        // current fingerprint and is reused only by loadLastKnown.
        val hotFpOk = hotFp == currentFp || (allowStale && hotFp == "?$currentFp")
        // Example: a copy saved 8 days ago is skipped by load but still returned by loadLastKnown.
        if (hot != null && hotFpOk && (allowStale || System.currentTimeMillis() - hot.savedAtMs <= TTL_MS)) {
            return hot
        }

        // VOD_DB fast path: when VOD_DB_MODE is on, read only the bounded catalog
        // (categories plus a per-category top-N list) from SQLite instead of
        // parsing the whole flat JSON file.
        if (allowStale && prefs.vodDbMode) {
            try {
                val modeTag = if (wantSeries) "series" else "movies"
                val db = VodDatabase.get(appCtx)
                // updatedAt <= 0 means the store holds nothing for this mode, and clear writes 0L,
                // so a cleared store falls through to the file.
                val savedAt = db.updatedAt(MERGED_PID, modeTag)
                if (savedAt > 0L) {
                    val cats = db.categories(MERGED_PID, modeTag)
                    val dev = DeviceProfileRegistry.current(appCtx)
                    // The per-category cap passed to topPerCategory is 120 on low-end hardware and
                    // 1000000 otherwise, so the list built here is bounded per category.
                    val cap = if (dev.isLowEndHardware()) 120 else 1000000
                    val rows = db.topPerCategory(MERGED_PID, modeTag, cap)
                    // When no rows come back, the code falls through to the JSON file even though
                    // updatedAt was set.
                    if (rows.isNotEmpty()) {
                        // Rows without a real sourceProviderId are attributed to the
                        // primary provider.
                        val healedRows = rows.map { item ->
                            if (item.sourceProviderId.isNotBlank() && item.sourceProviderId != MERGED_PID) item
                            else item.copy(sourceProviderId = "primary-xtream")
                        }
                        // savedAt is the timestamp given to upsert: save's time, the file's
                        // savedAtMs on self-seed, or the reseed time.
                        val cached = CachedVod(cats, healedRows, savedAt)
                        // Only loadLastKnown reaches here, so the copy gets the unchecked tag.
                        if (wantSeries) { hotCacheSeries = cached; hotCacheSeriesFingerprint = "?$currentFp" }
                        else { hotCacheMovies = cached; hotCacheMoviesFingerprint = "?$currentFp" }
                        Log.i(TAG, "VOD_DB_CACHE_HIT mode=${if (wantSeries) "series" else "movies"} items=${cached.items.size} cats=${cached.categories.size} (bounded, skipped JSON parse)")
                        return cached
                    }
                }
            } catch (t: Throwable) {
                // Fall through to the flat-file path on any DB trouble.
            }
        }

        val f = fileForMode(mode)
        if (!f.exists()) return null
        return try {
            // streamParse returns null for a nonpositive savedAtMs and, on fresh loads only, for
            // an expired or mismatched file. Malformed JSON throws and is caught below.
            val result = streamParse(f, allowStale, currentFp)
            if (result != null) {
                // Only a result whose fingerprint streamParse checked (allowStale off) is stored
                // under the current fingerprint; an unchecked one gets the "?" tag.
                val fpTag = if (allowStale) "?$currentFp" else currentFp
                if (wantSeries) { hotCacheSeries = result; hotCacheSeriesFingerprint = fpTag }
                else { hotCacheMovies = result; hotCacheMoviesFingerprint = fpTag }
                // VOD_DB_MODE self-seed (merged key): populate the SQLite store once
                // from the flat JSON cache if it is still empty. Any DB trouble is
                // swallowed -- the flat cache stays authoritative.
                if (prefs.vodDbMode) {
                    try {
                        val modeTag = if (wantSeries) "series" else "movies"
                        val db = VodDatabase.get(appCtx)
                        // Seeding happens only into an empty store, so a populated store is
                        // replaced only by save or reseedSqlFromJson. Passing result.savedAtMs
                        // keeps the SQLite age equal to the file's age.
                        if (db.updatedAt(MERGED_PID, modeTag) <= 0L) {
                            db.upsert(MERGED_PID, modeTag, result.categories, result.items, result.savedAtMs)
                            Log.i(TAG, "VOD_DB_SELF_SEED mode=${modeTag} items=${result.items.size}")
                        }
                    } catch (_: Throwable) {}
                }
            }
            result
        } catch (t: Throwable) {
            Log.w(TAG, "Stream parse failed for $mode, falling back", t)
            // runCatching keeps a telemetry failure from escaping; the load still returns null.
            runCatching { TelemetryReporter.recordError(appCtx, "VOD_CACHE_LOAD_FAIL") }
            null
        }
    }

    /**
     * Streaming JSON parser — reads directly from [FileReader] without first loading the
     * entire file as a String.
     */
    private fun streamParse(f: File, allowStale: Boolean, currentFp: String): CachedVod? {
        // The presized capacities are released by trimToSize once parsing ends.
        val categories = ArrayList<XtreamCategory>(200)
        val items = ArrayList<VodItem>(15000)
        var cachedFingerprint = ""
        var savedAtMs = 0L

        JsonReader(FileReader(f)).use { reader ->
            reader.isLenient = true
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "savedAtMs" -> {
                        // Checked as soon as it is read, which save does before the arrays, so an
                        // expired file is rejected without reading any items. A nonpositive value
                        // always rejects. Age rejects only fresh loads.
                        savedAtMs = reader.nextLong()
                        if (savedAtMs <= 0L) return null
                        if (!allowStale && System.currentTimeMillis() - savedAtMs > TTL_MS) return null
                    }
                    "serverFingerprint" -> cachedFingerprint = nextStringOrSkip(reader)
                    "categories" -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            reader.beginObject()
                            var id = ""; var name = ""
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id" -> id = reader.nextString().trim()
                                    "name" -> name = reader.nextString().trim()
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // Categories with a blank id are dropped, and a blank name falls back
                            // to the id.
                            if (id.isNotBlank()) categories.add(XtreamCategory(id, name.ifBlank { id }))
                        }
                        reader.endArray()
                    }
                    "items" -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            reader.beginObject()
                            var id = ""; var name = ""; var categoryId = ""; var streamType = ""
                            var coverUrl = ""; var containerExtension = ""
                            var playableUrl = ""; var sourceProviderId = "primary-xtream"
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id" -> id = nextStringOrSkip(reader)
                                    "name" -> name = nextStringOrSkip(reader)
                                    "categoryId" -> categoryId = nextStringOrSkip(reader)
                                    "streamType" -> streamType = nextStringOrSkip(reader)
                                    "coverUrl" -> coverUrl = nextStringOrSkip(reader)
                                    "containerExtension" -> containerExtension = nextStringOrSkip(reader)
                                    "playableUrl" -> playableUrl = nextStringOrSkip(reader)
                                    "sourceProviderId" -> sourceProviderId = nextStringOrSkip(reader).ifBlank { "primary-xtream" }
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // Items with a blank id are dropped, so items.size can be smaller than
                            // the number of objects in the file.
                            if (id.isNotBlank()) {
                                items.add(VodItem(
                                    id = id,
                                    name = name.ifBlank { "Untitled" },
                                    categoryId = categoryId,
                                    streamType = streamType,
                                    coverUrl = coverUrl.takeIf { it.isNotBlank() },
                                    containerExtension = containerExtension.takeIf { it.isNotBlank() },
                                    playableUrl = playableUrl,
                                    sourceProviderId = sourceProviderId,
                                ))
                            }
                        }
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

        // The log shows only the first 8 characters of each fingerprint, and a blank stored value
        // appears as "<legacy>".
        if (!allowStale && cachedFingerprint != currentFp) {
            Log.i(TAG, "VOD_CACHE_STALE reason=credential_fingerprint_mismatch stored=${cachedFingerprint.take(8).ifBlank { "<legacy>" }} current=${currentFp.take(8)}")
            return null
        }

        // Trim to actual size to reclaim pre-allocated space.
        categories.trimToSize()
        items.trimToSize()

        return CachedVod(categories, items, savedAtMs)
    }

    /** Read a trimmed JSON string value, returning "" if the next token is null. */
    private fun nextStringOrSkip(reader: JsonReader): String {
        // JsonReader.nextString also returns numbers as text, so a numeric id such as 42 reads as
        // "42".
        return if (reader.peek() == JsonToken.NULL) { reader.nextNull(); "" } else reader.nextString().trim()
    }

    /**
     * Writes the catalog to a temp file, swaps it in, and refreshes the hot cache
     * (and the SQLite mirror when VOD_DB_MODE is on).
     */
    fun save(mode: String, categories: List<XtreamCategory>, items: List<VodItem>) {
        // An exception while writing leaves the existing file and the in-memory copy as they were,
        // and it is swallowed.
        try {
            val now = System.currentTimeMillis()
            // The fingerprint is read once, so the file contents and the in-memory tag always
            // agree.
            val fp = prefs.serverFingerprint
            // For movies the temp file is "vod_cache_movies_v2.json.tmp", in the same directory as
            // the target.
            val f = File(cacheDir, fileForMode(mode).name + ".tmp")
            // Use JsonWriter (streaming) instead of JSONObject in-memory tree.
            BufferedWriter(
                OutputStreamWriter(FileOutputStream(f), Charsets.UTF_8)
            ).use { writer ->
                JsonWriter(writer).use { out ->
                    out.beginObject()
                    // savedAtMs is written first so streamParse can reject an expired file before
                    // the arrays.
                    out.name("savedAtMs").value(now)
                    out.name("serverFingerprint").value(fp)
                    out.name("categories").beginArray()
                    for (cat in categories) {
                        out.beginObject()
                            .name("id").value(cat.id)
                            .name("name").value(cat.name)
                            .endObject()
                    }
                    out.endArray()
                    out.name("items").beginArray()
                    for (item in items) {
                        out.beginObject()
                            .name("id").value(item.id)
                            .name("name").value(item.name)
                            .name("categoryId").value(item.categoryId ?: "")
                            .name("streamType").value(item.streamType ?: "")
                            .name("coverUrl").value(item.coverUrl ?: "")
                            .name("containerExtension").value(item.containerExtension ?: "")
                        // A blank playableUrl is omitted and loads back as "".
                        if (item.playableUrl.isNotBlank()) {
                            out.name("playableUrl").value(item.playableUrl)
                        }
                        // "primary-xtream" is omitted because every reader defaults to it, so the
                        // value survives a round trip.
                        if (item.sourceProviderId.isNotBlank() && item.sourceProviderId != "primary-xtream") {
                            out.name("sourceProviderId").value(item.sourceProviderId)
                        }
                        out.endObject()
                    }
                    out.endArray()
                    out.endObject()
                }
            }
            // Swap — only replace the real cache file if the temp write succeeded.
            f.renameTo(fileForMode(mode))
            // The in-memory copy holds the caller's lists with savedAtMs = now. Tagged with fp, it
            // serves load for 7 days while the fingerprint is unchanged.
            val saved = CachedVod(categories, items, now)
            if (mode.equals("series", ignoreCase = true)) {
                hotCacheSeries = saved
                hotCacheSeriesFingerprint = fp
            } else {
                hotCacheMovies = saved
                hotCacheMoviesFingerprint = fp
            }
            // VOD_DB_MODE: mirror the merged catalog into SQLite. Any DB trouble is
            // swallowed — the JSON cache above is unaffected.
            if (prefs.vodDbMode) {
                try {
                    val modeTag = if (mode.equals("series", ignoreCase = true)) "series" else "movies"
                    // SQLite gets the same timestamp as the file, so both report the same age.
                    VodDatabase.get(appCtx).upsert(MERGED_PID, modeTag, categories, items, now)
                    Log.i(TAG, "VOD_DB_MERGED_SAVE mode=$modeTag items=${items.size}")
                } catch (t: Throwable) {
                    Log.w(TAG, "VOD_DB_MERGED_SAVE failed (JSON cache unaffected)", t)
                }
            }
        } catch (t: Throwable) {
            // Never take the app down because a cache write failed.
        }
    }

    /** Re-populates the SQLite merged catalog from the JSON cache; returns the item count. */
    fun reseedSqlFromJson(mode: String): Int {
        val f = fileForMode(mode)
        if (!f.exists()) return 0
        // allowStale = true skips both the TTL and fingerprint checks, so a file written under an
        // older fingerprint still reseeds. A missing or unparsable file returns 0.
        val cached = runCatching { streamParse(f, true, prefs.serverFingerprint) }.getOrNull() ?: return 0
        val modeTag = if (mode.equals("series", ignoreCase = true)) "series" else "movies"
        try {
            // The store is stamped with the current time, not the file's savedAtMs, unlike the
            // self-seed in loadInternal.
            VodDatabase.get(appCtx).upsert(MERGED_PID, modeTag, cached.categories, cached.items, System.currentTimeMillis())
            Log.i(TAG, "VOD_DB_RESEED mode=$modeTag items=${cached.items.size}")
        } catch (_: Throwable) {}
        // The parsed count is returned even if upsert threw.
        return cached.items.size
    }

    /**
     * Affects only the given mode. Writing empty lists with 0L makes updatedAt <= 0, which lets
     * loadInternal self-seed again after the next file parse.
     */
    fun clear(mode: String) {
        try { fileForMode(mode).delete() } catch (_: Throwable) {}
        if (mode.equals("series", ignoreCase = true)) {
            hotCacheSeries = null; hotCacheSeriesFingerprint = ""
        } else {
            hotCacheMovies = null; hotCacheMoviesFingerprint = ""
        }
        if (prefs.vodDbMode) {
            try {
                val modeTag = if (mode.equals("series", ignoreCase = true)) "series" else "movies"
                VodDatabase.get(appCtx).upsert(MERGED_PID, modeTag, emptyList(), emptyList(), 0L)
            } catch (_: Throwable) {}
        }
    }

    /**
     * Builds an org.json array with each category's id and name.
     */
    private fun categoriesToJson(categories: List<XtreamCategory>): JSONArray {
        val array = JSONArray()
        for (category in categories) {
            array.put(JSONObject().apply {
                put("id", category.id)
                put("name", category.name)
            })
        }
        return array
    }

    /**
     * Applies the same field rules as save: nulls become "", and a blank playableUrl or a
     * "primary-xtream" provider is left out.
     */
    private fun vodItemsToJson(items: List<VodItem>): JSONArray = JSONArray().apply {
        for (it in items) {
            put(JSONObject().apply {
                put("id", it.id)
                put("name", it.name)
                put("categoryId", it.categoryId ?: "")
                put("streamType", it.streamType ?: "")
                put("coverUrl", it.coverUrl ?: "")
                put("containerExtension", it.containerExtension ?: "")
                if (it.playableUrl.isNotBlank()) {
                    put("playableUrl", it.playableUrl)
                }
                if (it.sourceProviderId.isNotBlank() && it.sourceProviderId != "primary-xtream") {
                    put("sourceProviderId", it.sourceProviderId)
                }
            })
        }
    }

    /**
     * Only "series", ignoring case, selects the series file; every other mode maps to the movies
     * file.
     */
    private fun fileForMode(mode: String): File = File(
        cacheDir,
        if (mode.equals("series", ignoreCase = true)) FILE_SERIES else FILE_MOVIES
    )

    /**
     * The companion state is shared by every VodCacheStore instance in the process.
     */
    companion object {
        /** SQLite partition key for the merged catalog. */
        const val MERGED_PID = "__merged__"
        private const val TAG = "VodCacheStore"
        private const val FILE_MOVIES = "vod_cache_movies_v2.json"
        private const val FILE_SERIES = "vod_cache_series_v2.json"
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
        private const val TTL_MS: Long = 7L * 24L * 60L * 60L * 1000L

        // In-memory hot cache shared by all instances. loadInternal only reuses it
        // when its fingerprint matches the current serverFingerprint.
        @Volatile private var hotCacheMovies: CachedVod? = null
        @Volatile private var hotCacheSeries: CachedVod? = null
        // The value is one of the tags described in loadInternal: a fingerprint, "?" plus a
        // fingerprint, or "".
        @Volatile private var hotCacheMoviesFingerprint: String = ""
        @Volatile private var hotCacheSeriesFingerprint: String = ""

        // Clears both in-memory copies without touching the files or SQLite, so the next load
        // parses again or uses the SQLite path.
        fun invalidateHotCache() {
            hotCacheMovies = null
            hotCacheSeries = null
            hotCacheMoviesFingerprint = ""
            hotCacheSeriesFingerprint = ""
        }

        // Only the first "::" splits, so "a::b::c" becomes "b::c", and an id without "::" is
        // returned unchanged.
        private fun bareId(id: String): String = id.substringAfter("::", id)

        /** Picks series-vs-movie normalization, skips the excluded provider, and
         *  compares against the wanted key. */
        private fun matchesTitleKey(excludeProviderId: String?, wantSeries: Boolean, wantedKey: String, item: VodItem): Boolean {
            if (excludeProviderId != null && item.sourceProviderId == excludeProviderId) return false
            // Only the name is compared, so two items from different providers with the same
            // normalized title both match, and the first one seen wins.
            val key = if (wantSeries) MergedVodCatalog.normalizeSeriesKey(item.name) else MergedVodCatalog.normalizeMovieKey(item.name)
            return key == wantedKey
        }
    }
}
