/*
 * Keeps each provider's movie or series catalog as one JSON file per provider and mode in the
 * app's files directory, and reads it back either whole (load) or one record at a time
 * (streamCategories, streamItems, countItems). When the vodDbMode preference is on, put also
 * upserts the same lists into VodDatabase, and every reader asks the database first. A reader
 * falls back to the JSON file when the database has no timestamp for that key, or when it fails
 * before delivering anything. Writes go to a .tmp file that is then renamed over the final name.
 * Parsing is tolerant: records without an id are dropped, blank names are replaced, and JSON nulls
 * become empty strings.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.File
import java.io.FileReader
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-provider Movies/Series (VOD/Series) catalog snapshot, stored as one
 * JSON file per (Mode, providerId) and optionally mirrored to VodDatabase.
 *
 * DESIGN:
 *  - Schema versioned in the file name (_v1).
 *  - Single (Mode, providerId) file — Mode is MOVIES or SERIES.
 *  - Bounded: MAX_ITEMS_PERSISTED caps the items written and parsed per (mode, provider).
 *  - Streaming reads via JsonReader.
 *
 * Read and write errors are caught and logged; load returns null on failure.
 */
class PerProviderVodCache(context: Context) {

    /**
     * The lowercased constant name ("movies" or "series") is both the file-name segment and the
     * database key, so renaming a constant changes where existing data is looked up.
     */
    enum class Mode { MOVIES, SERIES }

    /**
     * The updatedAtMs value comes from the database timestamp or from the file's updatedAtMs
     * field, never from the file's modification time.
     */
    data class Entry(
        val providerId: String,
        val mode: Mode,
        val updatedAtMs: Long,
        val categories: List<XtreamCategory>,
        val items: List<VodItem>,
    )

    private val appCtx: Context = context.applicationContext
    /**
     * filesDir rather than cacheDir, so the system does not evict these files on its own; clearAll
     * and clear are what remove them.
     */
    private val cacheDir: File = context.applicationContext.filesDir

    fun load(providerId: String, mode: Mode): Entry? {
        // BIG CATALOG: prefer the SQLite store when the toggle is on.
        if (AppPreferences.get(appCtx).vodDbMode) {
            try {
                val db = VodDatabase.get(appCtx)
                val key = mode.name.lowercase()
                val updated = db.updatedAt(providerId, key)
                // A timestamp of zero or less means the database holds no snapshot for this key,
                // so control falls through to the JSON file instead of returning an empty Entry.
                if (updated > 0) {
                    return Entry(providerId, mode, updated,
                        db.categories(providerId, key), db.items(providerId, key, ""))
                }
            } catch (t: Throwable) {
                // After a database error, load still tries the JSON file below.
                Log.w("PerProviderVodCache", "VOD_DB_READ_FAIL ${t.message}")
            }
        }
        // JSON path.
        val f = fileFor(providerId, mode)
        // A missing or zero-length file means there is no cache, and no error is logged.
        if (!f.exists() || f.length() == 0L) return null
        // Oversized cache files are deleted instead of parsed.
        if (f.length() > MAX_CACHE_BYTES) {
            Log.w("PerProviderVodCache", "PER_PROVIDER_VOD_OVERSIZED providerId=$providerId mode=$mode bytes=${f.length()}")
            try { f.delete() } catch (_: Throwable) {}
            return null
        }
        // Any parse error, such as a truncated file, yields null, but unlike the oversized case
        // the file is left on disk.
        return try { streamParse(providerId, mode, f) } catch (_: Throwable) { null }
    }

    fun put(providerId: String, mode: Mode, categories: List<XtreamCategory>, items: List<VodItem>) {
        // The temp name differs from fileFor only by extension and keeps PREFIX, so a leftover
        // .tmp is also removed by clearAll.
        val tmp = File(cacheDir, "$PREFIX${sanitize(providerId)}_${mode.name.lowercase()}_v1.tmp")
        val final = fileFor(providerId, mode)
        try {
            val root = JSONObject()
            root.put("providerId", providerId)
            root.put("mode", mode.name.lowercase())
            // The write time becomes updatedAtMs, which streamParse requires to be positive for
            // the file to count as a cache.
            root.put("updatedAtMs", System.currentTimeMillis())
            val catsArr = JSONArray()
            for (c in categories) {
                val o = JSONObject()
                o.put("id", c.id); o.put("name", c.name)
                catsArr.put(o)
            }
            root.put("categories", catsArr)
            // Bound disk usage: only the first MAX_ITEMS_PERSISTED items are written.
            val capped = items.take(MAX_ITEMS_PERSISTED)
            val arr = JSONArray()
            for (it in capped) {
                val o = JSONObject()
                o.put("id", it.id); o.put("name", it.name)
                // Null optional fields are stored as "". On read, blank cover and extension become
                // null again, while categoryId and streamType stay "".
                o.put("categoryId", it.categoryId ?: "")
                o.put("streamType", it.streamType ?: "")
                o.put("coverUrl", it.coverUrl ?: "")
                o.put("containerExtension", it.containerExtension ?: "")
                arr.put(o)
            }
            root.put("items", arr)
            cacheDir.mkdirs()
            // The whole document is built in memory and written as one string; only reading is
            // streamed.
            tmp.writeText(root.toString())
            // If rename fails, the temp content is copied over the final file with overwrite and
            // the temp file is then deleted.
            if (!tmp.renameTo(final)) {
                tmp.copyTo(final, overwrite = true); tmp.delete()
            }
            // The logged item count is the uncapped input size, not the number written.
            Log.i("PerProviderVodCache", "PER_PROVIDER_VOD_SAVED providerId=$providerId mode=$mode cats=${categories.size} items=${items.size}")
        } catch (t: Throwable) {
            Log.w("PerProviderVodCache", "PER_PROVIDER_VOD_WRITE_FAIL providerId=$providerId mode=$mode msg=${t.message}")
            // The temp file is removed on failure so a half-written .tmp does not linger beside
            // the final file.
            try { tmp.delete() } catch (_: Throwable) {}
        }
        // BIG CATALOG: also write the SQLite store when the toggle is on.
        // The JSON write above always happens; the database receives the
        // full, uncapped item list.
        if (AppPreferences.get(appCtx).vodDbMode) {
            try {
                VodDatabase.get(appCtx).upsert(providerId, mode.name.lowercase(), categories, items,
                    java.lang.System.currentTimeMillis())
                Log.i("PerProviderVodCache", "VOD_DB_UPSERT providerId=$providerId mode=$mode items=${items.size}")
            } catch (t: Throwable) {
                Log.w("PerProviderVodCache", "VOD_DB_UPSERT_FAIL ${t.message}")
            }
        }
    }

    fun clear(providerId: String, mode: Mode) {
        // Only the JSON file is deleted; database rows for this provider and mode are left
        // untouched.
        try { fileFor(providerId, mode).delete() } catch (_: Throwable) {}
    }

    fun clearAll() {
        // The prefix matches .json and leftover .tmp files for every provider and mode. When
        // listFiles returns null, the method returns without deleting anything.
        val entries = cacheDir.listFiles { f -> f.name.startsWith(PREFIX) } ?: return
        for (f in entries) { try { f.delete() } catch (_: Throwable) {} }
    }

    fun lastUpdatedMs(providerId: String, mode: Mode): Long {
        val f = fileFor(providerId, mode)
        // This reads the file's modification time, not its updatedAtMs field, and ignores the
        // database; it returns 0 when no file exists.
        return if (f.exists()) f.lastModified() else 0L
    }

    /** Lightweight: count items without materializing the full list. */
    fun countItems(providerId: String, mode: Mode): Int {
        var n = 0
        // Counting goes through streamItems, so in database mode it counts rows, otherwise items
        // with a non-blank id. It gives 0 for missing or corrupt data, and a partial count if
        // parsing fails part-way.
        streamItems(providerId, mode) { n++ }
        return n
    }

    /**
     * Stream categories to a caller-provided consumer without materializing
     * the full list. Returns true when the database or a parseable file
     * supplied them, false on missing/corrupt data.
     */
    fun streamCategories(providerId: String, mode: Mode, onCategory: (XtreamCategory) -> Unit): Boolean {
        if (AppPreferences.get(appCtx).vodDbMode) {
            // The delivered count lets the catch block tell whether falling back to JSON would
            // repeat categories.
            var delivered = 0
            try {
                val db = VodDatabase.get(appCtx)
                val key = mode.name.lowercase()
                if (db.updatedAt(providerId, key) > 0) {
                    // A failure part-way through returns false instead of falling back to the JSON
                    // file, so categories already delivered are not repeated.
                    db.forEachCategory(providerId, key) { delivered++; onCategory(it) }
                    Log.i("PerProviderVodCache", "VOD_DB_STREAM cats providerId=$providerId mode=$key")
                    return true
                }
            } catch (t: Throwable) {
                Log.w("PerProviderVodCache", "VOD_DB_STREAM_CATS_FAIL ${t.message}")
                // With nothing delivered yet, control falls through to the JSON file below.
                if (delivered > 0) return false
            }
        }
        val f = fileFor(providerId, mode)
        if (!f.exists() || f.length() == 0L) return false
        return try {
            JsonReader(FileReader(f)).use { reader ->
                reader.isLenient = true
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    // Only the categories array is read; the items array and every other key are
                    // skipped, though the reader still scans past them.
                    if (name == "categories") {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            var id = ""; var n = ""
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id" -> id = safeStr(reader)
                                    "name" -> n = safeStr(reader)
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // Categories without an id are dropped, and a blank name is replaced
                            // by the id: {"id":"7","name":""} becomes XtreamCategory("7","7").
                            if (id.isNotBlank()) {
                                onCategory(XtreamCategory(id, if (n.isBlank()) id else n))
                            }
                        }
                        reader.endArray()
                    } else reader.skipValue()
                }
                reader.endObject()
                // This is true whenever the object parses, even if it has no categories key and
                // nothing was delivered.
                true
            }
        } catch (_: Throwable) { false }
    }

    /**
     * Stream items to the provided consumer one-at-a-time.
     * Returns true when the database or a parseable file supplied them,
     * false on missing/corrupt data.
     */
    fun streamItems(providerId: String, mode: Mode, onItem: (VodItem) -> Unit): Boolean {
        if (AppPreferences.get(appCtx).vodDbMode) {
            var n = 0
            // A consumer exception and a database error land in the same catch block, so this
            // records which one happened.
            var consumerError: Throwable? = null
            try {
                val db = VodDatabase.get(appCtx)
                val key = mode.name.lowercase()
                if (db.updatedAt(providerId, key) > 0) {
                    // An exception thrown by onItem is rethrown to the caller. A database failure
                    // after items were delivered returns false instead of streaming the JSON file.
                    db.forEachItem(providerId, key) {
                        n++
                        try { onItem(it) } catch (e: Throwable) { consumerError = e; throw e }
                    }
                    Log.i("PerProviderVodCache", "VOD_DB_STREAM items providerId=$providerId mode=$key count=$n")
                    return true
                }
            } catch (t: Throwable) {
                // The consumer's own exception reaches the caller unchanged, rather than turning
                // into false or a replay from the JSON file.
                consumerError?.let { throw it }
                Log.w("PerProviderVodCache", "VOD_DB_STREAM_ITEMS_FAIL ${t.message}")
                if (n > 0) return false
            }
        }
        val f = fileFor(providerId, mode)
        if (!f.exists() || f.length() == 0L) return false
        return try {
            JsonReader(FileReader(f)).use { reader ->
                reader.isLenient = true
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    if (name == "items") {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Fields are reset for each object so that a missing key never
                            // inherits the previous item's value.
                            var id = ""; var n = ""; var cover = ""; var cat = ""; var ext = ""; var stype = ""
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id" -> id = safeStr(reader)
                                    "name" -> n = safeStr(reader)
                                    "categoryId" -> cat = safeStr(reader)
                                    "streamType" -> stype = safeStr(reader)
                                    "coverUrl" -> cover = safeStr(reader)
                                    "containerExtension" -> ext = safeStr(reader)
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            if (id.isNotBlank()) {
                                // No MAX_ITEMS_PERSISTED cap applies here. Example:
                                // {"id":"42","name":" "} gives name "Untitled" with null cover and
                                // extension.
                                onItem(VodItem(id, if (n.isBlank()) "Untitled" else n, cat, stype, cover.ifBlank { null }, ext.ifBlank { null }))
                            }
                        }
                        reader.endArray()
                    } else reader.skipValue()
                }
                reader.endObject()
                true
            }
        } catch (_: Throwable) { false }
    }

    /**
     * Example: providerId "acme" with SERIES maps to vod_per_provider_acme_series_v1.json.
     */
    private fun fileFor(providerId: String, mode: Mode): File =
        File(cacheDir, "$PREFIX${sanitize(providerId)}_${mode.name.lowercase()}_v1.json")

    /**
     * Example: " my.provider " becomes "my_provider"; ids that differ only in replaced characters
     * map to the same file.
     */
    private fun sanitize(id: String): String = id.trim().replace(Regex("[^A-Za-z0-9_-]"), "_")

    private fun streamParse(providerId: String, mode: Mode, file: File): Entry? {
        var updatedAt = 0L
        val cats = ArrayList<XtreamCategory>(200)
        // These are only starting capacities; trimToSize later shrinks both lists to their final
        // size.
        val items = ArrayList<VodItem>(15_000)
        JsonReader(FileReader(file)).use { reader ->
            reader.isLenient = true
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                when (name) {
                    "updatedAtMs" -> updatedAt = reader.nextLong()
                    "categories" -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            var id = ""; var n = ""
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id" -> id = safeStr(reader)
                                    "name" -> n = safeStr(reader)
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            if (id.isNotBlank()) {
                                cats.add(XtreamCategory(id, if (n.isBlank()) id else n))
                            }
                        }
                        reader.endArray()
                    }
                    "items" -> {
                        reader.beginArray()
                        var added = 0
                        // The cap counts only kept items, so entries without an id do not use it
                        // up.
                        while (reader.hasNext() && added < MAX_ITEMS_PERSISTED) {
                            var id = ""; var n = ""; var cat = ""; var stype = ""; var cover = ""; var ext = ""
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id" -> id = safeStr(reader)
                                    "name" -> n = safeStr(reader)
                                    "categoryId" -> cat = safeStr(reader)
                                    "streamType" -> stype = safeStr(reader)
                                    "coverUrl" -> cover = safeStr(reader)
                                    "containerExtension" -> ext = safeStr(reader)
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            if (id.isNotBlank()) {
                                items.add(VodItem(id, if (n.isBlank()) "Untitled" else n, cat, stype, cover.ifBlank { null }, ext.ifBlank { null }))
                                added++
                            }
                        }
                        // Items beyond the cap are skipped so endArray reaches the array's close
                        // and any later keys are still read.
                        while (reader.hasNext()) reader.skipValue()
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
        // Without a positive updatedAtMs the whole file is treated as no cache, even if items were
        // parsed.
        if (updatedAt <= 0L) return null
        cats.trimToSize(); items.trimToSize()
        return Entry(providerId, mode, updatedAt, cats, items)
    }

    private fun safeStr(reader: JsonReader): String {
        // A JSON null reads as an empty string.
        if (reader.peek() == JsonToken.NULL) { reader.nextNull(); return "" }
        // Android's JsonReader returns numbers as text from nextString, so numeric ids are read as
        // strings and then trimmed.
        return reader.nextString().trim()
    }

    companion object {
        private const val TAG = "PerProviderVodCache"
        private const val PREFIX = "vod_per_provider_"
        // Bound items per (mode, providerId) in the JSON file.
        private const val MAX_ITEMS_PERSISTED = 200_000
        // Refuse to parse cache files larger than 100 MB.
        private const val MAX_CACHE_BYTES = 100_000_000L
    }
}
