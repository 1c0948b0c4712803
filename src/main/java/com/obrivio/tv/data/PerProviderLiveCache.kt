/*
 * Keeps one JSON file of Live TV categories and channels for each provider in the app's files
 * directory. `put` builds the whole document in memory, writes it to a temp file and moves it over
 * the target. `load` streams it back into an `Entry`, and `streamCategories`/`streamChannels` hand
 * items to a callback one at a time. Every reader skips items with a blank id or name and rebuilds
 * omitted optional channel fields with defaults. The provider id is passed to every call and is
 * mapped to a file name by `fileFor`; the class keeps no other state.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileReader

/**
 * Per-provider on-disk cache for Live TV categories + channels.
 *
 * Each provider has its own file under `filesDir/` named
 * `live_per_provider_<providerId>_v1.json`, so several providers can keep valid cache entries
 * without overwriting each other.
 *
 * Reads are streamed via `android.util.JsonReader` so large channel lists are not parsed into
 * a single in-memory JSON tree.
 */
class PerProviderLiveCache(context: Context) {

    /**
     * Only the `File` is kept, so the `Context` passed in is not held beyond construction.
     */
    private val cacheDir = context.applicationContext.filesDir

    /**
     * `updatedAtMs` comes from the JSON field written by `put`, not from the file's modification
     * time that `lastUpdatedMs` reports.
     */
    data class Entry(
        val providerId: String,
        val updatedAtMs: Long,
        val categories: List<XtreamCategory>,
        val channels: List<XtreamChannel>,
    )

    /**
     * Returns null if the file is missing or empty, is over the size ceiling (the file is then
     * deleted), fails to parse, or has no positive `updatedAtMs`.
     */
    fun load(providerId: String): Entry? {
        val f = fileFor(providerId)
        if (!f.exists() || f.length() == 0L) return null
        // Hard ceiling — refuse to even attempt streaming the parse if the file is unreasonable.
        if (f.length() > MAX_CACHE_BYTES) {
            android.util.Log.w(TAG, "PER_PROVIDER_LIVE_OVERSIZED providerId=$providerId bytes=${f.length()}")
            runCatching { f.delete() }
            return null
        }
        /**
         * Any exception from the reader, including a `safeStr` call on a value it cannot read, is
         * swallowed here and becomes null.
         */
        return runCatching { streamParse(providerId, f) }.getOrNull()
    }

    /**
     * Counts the channels in the cached file without holding the parsed list.
     * Returns 0 if no cache.
     */
    fun countChannels(providerId: String): Int {
        // Unlike `load`, this applies neither the size ceiling nor the channel cap. If the stream
        // fails partway, the channels counted so far are still returned, because `streamChannels`'
        // false result is ignored.
        var count = 0
        streamChannels(providerId) { count++ }
        return count
    }

    /**
     * Last-modified timestamp of the cached snapshot file, in epoch ms.
     * Returns 0 if no cache file exists.
     */
    fun lastUpdatedMs(providerId: String): Long {
        // This is file system time, which can differ from the `updatedAtMs` stored inside the
        // file.
        val f = fileFor(providerId)
        return if (f.exists()) f.lastModified() else 0L
    }

    /**
     * Writes the cache file: the JSON is built in a `JSONObject`, written to a temp file and then
     * moved over the target. Failures are logged and the temp file is removed.
     */
    fun put(
        providerId: String,
        categories: List<XtreamCategory>,
        channels: List<XtreamChannel>,
    ) {
        // The temp name uses the same sanitised id and prefix as the target, so `clearAll` also
        // removes leftover temp files.
        val tmp = File(cacheDir, "live_per_provider_${sanitize(providerId)}_v1.tmp")
        val target = fileFor(providerId)
        runCatching {
            val root = JSONObject().apply {
                put("providerId", providerId)
                // This write time is what `load` later requires to be positive.
                put("updatedAtMs", System.currentTimeMillis())
                put("categories", JSONArray().apply {
                    categories.forEach { c ->
                        put(JSONObject().apply {
                            put("id", c.id); put("name", c.name)
                        })
                    }
                })
                put("channels", JSONArray().apply {
                    // Per-provider hard cap on persisted channels.
                    channels.take(MAX_CHANNELS_PERSISTED).forEach { ch ->
                        put(JSONObject().apply {
                            put("id", ch.id); put("name", ch.name); put("streamId", ch.streamId)
                            put("streamIcon", ch.streamIcon); put("categoryId", ch.categoryId)
                            // Blank epgChannelId, non-positive num and catchupDays and a false
                            // tvArchive are omitted; the readers default them to "", 0 and false.
                            if (ch.epgChannelId.isNotBlank()) put("epgChannelId", ch.epgChannelId)
                            if (ch.num > 0) put("num", ch.num)
                            if (ch.tvArchive) put("tvArchive", true); if (ch.catchupDays > 0) put("catchupDays", ch.catchupDays)
                        })
                    }
                })
            }
            // If serialising or writing fails, the jump to `onFailure` leaves any existing target
            // file untouched, so the previous cache stays readable.
            cacheDir.mkdirs()
            tmp.writeText(root.toString())
            // The rename can fail, for example across file systems. The fallback then copies over
            // the target and deletes the temp file.
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
            // `chs` logs the size of the list passed in, which can be larger than the number
            // persisted after the 100,000 cap.
            android.util.Log.i(TAG, "PER_PROVIDER_LIVE_SAVED providerId=$providerId cats=${categories.size} chs=${channels.size}")
        }.onFailure {
            android.util.Log.w(TAG, "PER_PROVIDER_LIVE_WRITE_FAIL providerId=$providerId msg=${it.message}")
            runCatching { tmp.delete() }
        }
    }

    /** Delete a single provider's cache file. No-op if missing. */
    fun clear(providerId: String) {
        // `delete` returning false for a missing file is ignored, so a missing file is not treated
        // as an error.
        runCatching { fileFor(providerId).delete() }
    }

    /**
     * Streaming visitor over a provider's categories. No List materialised.
     * Returns true if a cache file existed and was streamed, false otherwise.
     */
    fun streamCategories(providerId: String, onCategory: (XtreamCategory) -> Unit): Boolean {
        val f = fileFor(providerId)
        if (!f.exists() || f.length() == 0L) return false
        // An exception thrown by `onCategory` is also caught, and the call returns false.
        // Callbacks may already have fired for earlier categories.
        return runCatching {
            android.util.JsonReader(java.io.FileReader(f)).use { reader ->
                reader.isLenient = true
                reader.beginObject()
                while (reader.hasNext()) {
                    // Other top-level keys are skipped whole, so the key order in the file does
                    // not matter. The call returns true even when no "categories" key is present.
                    if (reader.nextName() == "categories") {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            var id = ""
                            var name = ""
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id" -> id = safeStr(reader)
                                    "name" -> name = safeStr(reader)
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // An entry with only whitespace in its id or name is dropped, because
                            // `safeStr` trims before this check.
                            if (id.isNotBlank() && name.isNotBlank()) onCategory(XtreamCategory(id, name))
                        }
                        reader.endArray()
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
                true
            }
        }.getOrElse { false }
    }

    /** Streaming visitor over a provider's channels. No List materialised. */
    fun streamChannels(providerId: String, onChannel: (XtreamChannel) -> Unit): Boolean {
        val f = fileFor(providerId)
        if (!f.exists() || f.length() == 0L) return false
        return runCatching {
            android.util.JsonReader(java.io.FileReader(f)).use { reader ->
                reader.isLenient = true
                reader.beginObject()
                while (reader.hasNext()) {
                    // Unlike `streamParse`, this visitor applies no 100,000 cap and delivers every
                    // valid channel in the array.
                    if (reader.nextName() == "channels") {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            var id = ""; var sid = ""; var name = ""; var ic = ""; var cat = ""; var epg = ""; var num = 0; var arc = false; var days = 0
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id" -> id = safeStr(reader)
                                    "streamId" -> sid = safeStr(reader)
                                    "name" -> name = safeStr(reader)
                                    "streamIcon" -> ic = safeStr(reader)
                                    "categoryId" -> cat = safeStr(reader)
                                    "epgChannelId" -> epg = safeStr(reader)
                                    "num" -> num = safeStr(reader).toIntOrNull() ?: 0
                                    "tvArchive" -> arc = reader.nextBoolean()
                                    "catchupDays" -> days = safeStr(reader).toIntOrNull() ?: 0
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            if (id.isNotBlank() && name.isNotBlank()) {
                                onChannel(XtreamChannel(
                                    id = id, name = name, streamId = sid,
                                    streamIcon = ic, categoryId = cat,
                                    epgChannelId = epg, num = num, tvArchive = arc, catchupDays = days,
                                ))
                            }
                        }
                        reader.endArray()
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
                true
            }
        }.getOrElse { false }
    }

    /** Delete every per-provider cache file. */
    fun clearAll() {
        // `listFiles` returns null if the directory cannot be listed, and the safe call then makes
        // this a no-op.
        cacheDir.listFiles { f -> f.name.startsWith(PREFIX) }?.forEach {
            runCatching { it.delete() }
        }
    }

    private fun fileFor(providerId: String): File =
        File(cacheDir, "${PREFIX}${sanitize(providerId)}_v1.json")

    /**
     * Trims the id and then replaces every character outside letters, digits, `_` and `-`. For
     * example " tv.one:1 " becomes "tv_one_1". Ids that differ only in replaced characters, such
     * as "a.b" and "a_b", map to the same file.
     */
    private fun sanitize(id: String): String = id.trim().replace(Regex("[^A-Za-z0-9_-]"), "_")

    /**
     * Exceptions propagate to `load`, which turns them into null. The list capacities are only
     * presizing hints and are trimmed before return.
     */
    private fun streamParse(providerId: String, f: File): Entry? {
        var updatedAtMs = 0L
        val cats = ArrayList<XtreamCategory>(200)
        val chs = ArrayList<XtreamChannel>(20_000)
        JsonReader(FileReader(f)).use { reader ->
            reader.isLenient = true
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "updatedAtMs" -> updatedAtMs = reader.nextLong()
                    "providerId" -> reader.skipValue() // already have it
                    "categories" -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            var id = ""; var name = ""
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id" -> id = safeStr(reader)
                                    "name" -> name = safeStr(reader)
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            if (id.isNotBlank() && name.isNotBlank()) {
                                cats.add(XtreamCategory(id, name))
                            }
                        }
                        reader.endArray()
                    }
                    "channels" -> {
                        reader.beginArray()
                        var n = 0
                        // `n` counts only accepted channels, so skipped entries with a blank id or
                        // name do not use up the cap.
                        while (reader.hasNext() && n < MAX_CHANNELS_PERSISTED) {
                            var id = ""; var sid = ""; var name = ""; var ic = ""; var cat = ""; var epg = ""; var num = 0; var arc = false; var days = 0
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id" -> id = safeStr(reader)
                                    "streamId" -> sid = safeStr(reader)
                                    "name" -> name = safeStr(reader)
                                    "streamIcon" -> ic = safeStr(reader)
                                    "categoryId" -> cat = safeStr(reader)
                                    "epgChannelId" -> epg = safeStr(reader)
                                    "num" -> num = safeStr(reader).toIntOrNull() ?: 0
                                    "tvArchive" -> arc = reader.nextBoolean()
                                    "catchupDays" -> days = safeStr(reader).toIntOrNull() ?: 0
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            if (id.isNotBlank() && name.isNotBlank()) {
                                chs.add(XtreamChannel(id = id, name = name, streamId = sid, streamIcon = ic, categoryId = cat, epgChannelId = epg, num = num, tvArchive = arc, catchupDays = days))
                                n++
                            }
                        }
                        // Any elements past the cap must be consumed before `endArray`, or the
                        // reader would throw because the array is not finished.
                        while (reader.hasNext()) reader.skipValue()
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
        // A file that lacks `updatedAtMs`, or whose value is 0 or negative, is treated as no
        // cache, even if channels were parsed.
        if (updatedAtMs <= 0L) return null
        // `trimToSize` releases the unused presized capacity, for example about 19,000 slots when
        // only 1,000 channels were read.
        cats.trimToSize()
        chs.trimToSize()
        return Entry(providerId, updatedAtMs, cats, chs)
    }

    private fun safeStr(r: JsonReader): String {
        // A JSON null becomes "" so the blank checks reject it. Any other token goes to
        // `nextString`, which throws on objects, arrays and booleans.
        if (r.peek() == JsonToken.NULL) { r.nextNull(); return "" }
        return r.nextString().trim()
    }

    companion object {
        private const val TAG = "PerProviderLiveCache"
        private const val PREFIX = "live_per_provider_"
        private const val MAX_CHANNELS_PERSISTED = 100_000
        /**
         * `load` checks this size before it opens the reader, and an oversized file is deleted
         * rather than parsed.
         */
        private const val MAX_CACHE_BYTES = 60_000_000L // 60MB hard ceiling for one provider file
    }
}
