/*
 * Caches the live guide (a timestamped list of categories and channels) in three tiers and
 * migrates it once from an older store. The tiers are a process-wide in-memory entry, a compact
 * binary sidecar file and a JSON file. A read tries memory first, then the sidecar, then the JSON
 * file, then a one-time import from SharedPreferences, and stores any hit in memory. A write
 * clears memory, rewrites the JSON file synchronously and rebuilds the sidecar on a background
 * thread. A generation counter stops an out-of-date background write from replacing a newer or
 * deleted sidecar. All hot-cache and demo-view state lives in the companion object, so every
 * instance of the store shares it.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import android.util.Log
import com.obrivio.tv.device.DeviceProfileRegistry
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.lang.ref.SoftReference
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live guide cache:
 *  - Hot path: in-memory (category, channel) entry, reused across reopens.
 *  - Backing store: JSON file in filesDir, plus a compact binary sidecar
 *    that is read first when present.
 *
 *  - The hot cache is soft-referenced on low-end hardware, so the GC can
 *    drop it under memory pressure; the disk copy is re-read on demand.
 *    Otherwise a strong reference is kept.
 *  - Cache files larger than MAX_CACHE_BYTES are refused and deleted
 *    before parsing.
 *  - One-time migration: if nothing could be read from the files and the
 *    legacy SharedPreferences entry exists, it is parsed once, written to the
 *    JSON file, and the legacy entry is cleared.
 */
class GuideCacheStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Read only by the migration path; put and clear remove its single key after they run.
     */
    private val legacyPrefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val cacheFile: File = File(appContext.filesDir, GUIDE_CACHE_FILE)
    // Compact binary sidecar next to the JSON file; read before the JSON file.
    private val binCacheFile: File = File(appContext.filesDir, GUIDE_CACHE_BIN_FILE)

    /**
     * Each tier that hits also fills the tiers above it. A memory hit returns at once. A file hit
     * is cached in memory, and a JSON hit also schedules a sidecar rebuild. A legacy hit is
     * written to the JSON file and cached in memory. Every returned value goes through demoView,
     * so callers see the mapped entry while demo mode is on. The result is null only when every
     * tier is empty or unreadable.
     */
    fun get(): GuideCacheEntry? {
        // Must run before hotGet, because hotGet chooses between the soft and strong slot based on
        // the mode resolved here.
        ensureSoftMode()
        hotGet()?.let { return demoView(it) }
        val fromFile = readFromFile()
        if (fromFile != null) {
            hotSet(fromFile)
            return demoView(fromFile)
        }
        // One-time migration from the legacy XML cache.
        val migrated = migrateLegacyPrefs()
        if (migrated != null) hotSet(migrated)
        return migrated?.let { demoView(it) }
    }

    // Mapped view of the canonical entry, reused only while demo mode is
    // enabled. The first slot holds the source entry the view was mapped from,
    // so a hot-cache swap automatically invalidates the view.
    private fun demoView(e: GuideCacheEntry): GuideCacheEntry {
        // When demo mode is off, the stored entry is returned unchanged and the cached view is
        // left in place.
        if (!DemoMode.enabled(appContext)) return e
        val current = demoHot
        // The test uses identity (===), not equality. After put or clear, the next read builds a
        // new entry object, so the old view is never returned for it and mapEntry runs again.
        if (current != null && current.first === e) return current.second
        val masked = DemoMode.mapEntry(appContext, e)
        demoHot = e to masked
        return masked
    }

    /**
     * Builds on get, so it may fill the hot cache and read disk even when the result turns out to
     * be stale.
     */
    fun getIfFresh(maxAgeMs: Long): GuideCacheEntry? {
        val entry = get() ?: return null
        return entry.takeIf { isFresh(it.updatedAtMs, maxAgeMs) }
    }

    /**
     * Example: updatedAtMs = 1,000, now = 5,000, maxAgeMs = 3,000 gives an age of 4,000, which is
     * not fresh. A timestamp later than the current clock gives a negative age and also counts as
     * not fresh. A zero or negative timestamp never counts as fresh.
     */
    fun isFresh(updatedAtMs: Long, maxAgeMs: Long): Boolean {
        if (updatedAtMs <= 0L) return false
        val age = System.currentTimeMillis() - updatedAtMs
        return age in 0..maxAgeMs
    }

    /**
     * Count of channels in the compact guide cache (`live_guide_cache_v3.bin`).
     * Returns null when absent or unreadable.
     */
    fun cachedChannelCount(): Int? {
        // Reads only the sidecar and never the JSON file, so it returns null whenever only the
        // JSON copy exists, for example just after put and before the background write finishes.
        if (!binCacheFile.exists()) return null
        if (binCacheFile.length() > MAX_CACHE_BYTES) return null
        return try {
            DataInputStream(BufferedInputStream(FileInputStream(binCacheFile))).use { dis ->
                if (dis.readInt() != BIN_MAGIC) return null
                if (dis.readInt() != BIN_VERSION) return null
                val updatedAtMs = dis.readLong()
                if (updatedAtMs <= 0L) return null
                val categoryCount = dis.readInt()
                // Uses the same bounds as readFromBinary, so a count is reported only for a header
                // that the full reader would also accept.
                if (categoryCount < 0 || categoryCount > 10_000) return null
                for (i in 0 until categoryCount) {
                    // A writeUTF string is stored as an unsigned 2-byte length followed by that
                    // many bytes. Skipping by the prefix moves past each category id and name
                    // without decoding them.
                    dis.skipBytes(dis.readUnsignedShort())
                    dis.skipBytes(dis.readUnsignedShort())
                }
                // Channel records are never read. The count written ahead of them is returned
                // as-is, so a file damaged after this point can still report a count.
                val channelCount = dis.readInt()
                if (channelCount < 0 || channelCount > MAX_CHANNELS_PERSISTED + 1) return null
                channelCount
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Channels beyond MAX_CHANNELS_PERSISTED are cut off. For example, 35,000 channels store only
     * the first 30,000. The new entry is not put into the hot cache, so the next get reads it back
     * from disk. The JSON write and the sidecar write each have their own try, so a failure in one
     * does not stop the other.
     */
    fun put(
        categories: List<XtreamCategory>,
        channels: List<XtreamChannel>
    ) {
        // Clears memory first, so a get that runs after this point cannot return the entry that is
        // being replaced.
        hotSet(null)
        try {
            cacheFile.parentFile?.mkdirs()
            cacheFile.bufferedWriter(Charsets.UTF_8).use { sink ->
                JsonWriter(sink).use { writer ->
                    writer.beginObject()
                    writer.name("updatedAtMs").value(System.currentTimeMillis())
                    writer.name("categories").beginArray()
                    categories.forEach { category ->
                        writer.beginObject()
                        writer.name("id").value(category.id)
                        writer.name("name").value(category.name)
                        writer.endObject()
                    }
                    writer.endArray()
                    val persisted = if (channels.size > MAX_CHANNELS_PERSISTED) {
                        channels.take(MAX_CHANNELS_PERSISTED)
                    } else {
                        channels
                    }
                    writer.name("channels").beginArray()
                    persisted.forEach { channel ->
                        writer.beginObject()
                        writer.name("id").value(channel.id)
                        writer.name("name").value(channel.name)
                        writer.name("streamId").value(channel.streamId)
                        writer.name("streamIcon").value(channel.streamIcon)
                        writer.name("categoryId").value(channel.categoryId)
                        // Blank, zero, or default optional fields are omitted. All three readers
                        // restore the same defaults ("", 0, false, "primary-xtream"), so the omission
                        // round-trips.
                        if (channel.epgChannelId.isNotBlank()) {
                            writer.name("epgChannelId").value(channel.epgChannelId)
                        }
                        if (channel.num > 0) {
                            // Written as a number, while streamParseFile reads it as a string.
                            // This still works because JsonReader.nextString also returns numeric
                            // tokens as text.
                            writer.name("num").value(channel.num.toLong())
                        }
                        if (channel.playableUrl.isNotBlank()) {
                            writer.name("playableUrl").value(channel.playableUrl)
                        }
                        // The default provider id is left out because every reader uses it for a
                        // missing or blank value.
                        if (channel.sourceProviderId.isNotBlank() && channel.sourceProviderId != "primary-xtream") {
                            writer.name("sourceProviderId").value(channel.sourceProviderId)
                        }
                        if (channel.tvArchive) writer.name("tvArchive").value(true)
                        if (channel.catchupDays > 0) writer.name("catchupDays").value(channel.catchupDays.toLong())
                        writer.endObject()
                    }
                    writer.endArray()
                    writer.endObject()
                }
            }
            // Drop legacy XML blob if we still have one — the JSON file is now
            // the source of truth.
            legacyPrefs.edit().remove(KEY_CACHE).apply()
        } catch (t: Throwable) {
            // On failure the JSON file may be partly written. streamParseFile returns null for any
            // file it cannot parse.
            Log.w(TAG, "GUIDE_CACHE_WRITE_FAIL message=${t.message.orEmpty()}")
        }
        try {
            // Runs before the new sidecar write is started. The generation bump makes any earlier
            // in-flight write discard its result, so an older entry cannot land after this one.
            dropBinarySidecar()
            val toWrite = if (channels.size > MAX_CHANNELS_PERSISTED)
                channels.take(MAX_CHANNELS_PERSISTED) else channels
            val entry = GuideCacheEntry(
                updatedAtMs = System.currentTimeMillis(),
                categories = categories,
                channels = toWrite
            )
            // Capped again here, so the sidecar never holds more channels than the JSON file.
            writeBinaryAsync(entry)
        } catch (_: Throwable) { /* binary write is non-critical */ }
    }

    // Removes the sidecar and marks every binary write started before this call as outdated.
    private fun dropBinarySidecar() {
        // The bump and the delete share the lock with the writer's check-and-rename, so a writer
        // either renames before the delete or sees the new generation and throws its temp file
        // away.
        synchronized(binSwapLock) {
            binGeneration++
            if (binCacheFile.exists()) binCacheFile.delete()
        }
    }

    /**
     * Empties every tier, including the legacy key, so the next get returns null until put is
     * called. The shared demo view is kept, but the identity check in demoView stops it from being
     * reused.
     */
    fun clear() {
        hotSet(null)
        try {
            if (cacheFile.exists()) cacheFile.delete()
        } catch (_: Throwable) { /* ignore */ }
        try {
            dropBinarySidecar()
        } catch (_: Throwable) { /* ignore */ }
        legacyPrefs.edit().remove(KEY_CACHE).apply()
    }

    /**
     * Only readFromBinary and streamParseFile touch disk here. The hot cache is filled by the
     * caller, get.
     */
    private fun readFromFile(): GuideCacheEntry? {
        // Try the binary sidecar first.
        val binEntry = readFromBinary()
        if (binEntry != null) {
            Log.w(TAG, "GUIDE_CACHE_DIAG served=BIN ch=${binEntry.channels.size} kb=${binCacheFile.length() / 1024}")
            return binEntry
        }
        // Fall back to JSON (first boot, or bin cache deleted/invalidated).
        if (!cacheFile.exists()) {
            Log.w(TAG, "GUIDE_CACHE_DIAG MISS no-bin no-json binExists=${binCacheFile.exists()} binKB=${if (binCacheFile.exists()) binCacheFile.length()/1024 else -1}")
            return null
        }
        val byteLen = cacheFile.length()
        // An oversized JSON file is deleted rather than kept, so it is not checked again on every
        // read.
        if (byteLen > MAX_CACHE_BYTES) {
            Log.w(TAG, "GUIDE_CACHE_SKIP reason=file_too_large bytes=${cacheFile.length()}")
            cacheFile.runCatching { delete() }
            return null
        }
        val parsed = streamParseFile(cacheFile)
        Log.w(TAG, "GUIDE_CACHE_DIAG served=JSON ch=${parsed?.channels?.size ?: -1} kb=${cacheFile.length() / 1024}")
        // A null parse (unreadable file or missing timestamp) leaves the file in place and
        // schedules no sidecar write.
        if (parsed != null) {
            // Write the binary sidecar so the next read can use it.
            writeBinaryAsync(parsed)
        }
        return parsed
    }

    /**
     * Compact binary reader for `live_guide_cache_v3.bin`.
     * Returns null (never throws) if the file is absent, too large, or invalid;
     * an unreadable file is deleted.
     */
    private fun readFromBinary(): GuideCacheEntry? {
        // The binary path deletes the file on any failure, so the next read falls straight through
        // to JSON and rebuilds the sidecar from it.
        if (!binCacheFile.exists()) return null
        if (binCacheFile.length() > MAX_CACHE_BYTES) {
            Log.w(TAG, "GUIDE_CACHE_DIAG BIN too large kb=${binCacheFile.length() / 1024} — deleted")
            binCacheFile.runCatching { delete() }
            return null
        }
        return try {
            DataInputStream(BufferedInputStream(FileInputStream(binCacheFile))).use { dis ->
                if (dis.readInt() != BIN_MAGIC) return null          // corrupt or old format
                // A version mismatch returns null without deleting, so the stale sidecar stays on
                // disk until a rebuild replaces it or a drop removes it.
                if (dis.readInt() != BIN_VERSION) return null         // version mismatch
                val updatedAtMs = dis.readLong()
                if (updatedAtMs <= 0L) return null

                val catCount = dis.readInt()
                // The category and channel counts are bounded before they are used as ArrayList
                // capacities, so a corrupt header cannot cause a huge allocation.
                if (catCount < 0 || catCount > 10_000) return null
                val cats = ArrayList<XtreamCategory>(catCount)
                repeat(catCount) {
                    val id   = dis.readUTF()
                    val name = dis.readUTF()
                    // Records with a blank id or name are still read in full, to keep the stream
                    // aligned, but are then dropped, the same way the JSON readers do.
                    if (id.isNotBlank() && name.isNotBlank()) cats.add(XtreamCategory(id, name))
                }

                val chanCount = dis.readInt()
                if (chanCount < 0 || chanCount > MAX_CHANNELS_PERSISTED + 1) return null
                val chans = ArrayList<XtreamChannel>(chanCount)
                repeat(chanCount) {
                    val id        = dis.readUTF()
                    val name      = dis.readUTF()
                    val streamId  = dis.readUTF()
                    val streamIcon = dis.readUTF()
                    val categoryId = dis.readUTF()
                    val epgChId   = dis.readUTF()
                    val num       = dis.readInt()
                    val playableUrl = dis.readUTF()
                    // Maps a blank stored value back to the default provider id, matching both
                    // JSON readers.
                    val sourceProviderId = dis.readUTF().ifBlank { "primary-xtream" }
                    val tvArchive = dis.readBoolean(); val catchupDays = dis.readInt()
                    if (id.isNotBlank() && name.isNotBlank()) {
                        chans.add(
                            XtreamChannel(
                                id = id,
                                name = name,
                                streamId = streamId,
                                streamIcon = streamIcon,
                                categoryId = categoryId,
                                epgChannelId = epgChId,
                                num = num,
                                playableUrl = playableUrl,
                                sourceProviderId = sourceProviderId,
                                tvArchive = tvArchive, catchupDays = catchupDays
                            )
                        )
                    }
                }
                GuideCacheEntry(updatedAtMs, cats, chans)
            }
        } catch (t: Throwable) {
            // Covers a truncated file, EOF, bad UTF data and any other read error. The file is
            // deleted and null is returned, never an exception.
            Log.w(TAG, "GUIDE_BIN_READ_FAIL message=${t.message.orEmpty()} — falling back to JSON")
            binCacheFile.runCatching { delete() }
            null
        }
    }

    /**
     * Writes the binary sidecar on a background daemon thread.
     */
    private fun writeBinaryAsync(entry: GuideCacheEntry) {
        // The generation is captured on the calling thread, before the worker starts. A put or
        // clear that runs after this call makes the write stale.
        val gen = binGeneration
        // binWriteLock runs writers one at a time, so two writers never share the temp file. The
        // swap lock is held only for the rename, so dropBinarySidecar never waits for
        // serialisation.
        thread(isDaemon = true, name = "GuideBinWriter") { synchronized(binWriteLock) {
            try {
                // Writing to a temp file means a reader never sees a half-written sidecar under
                // the real name.
                val tmp = File(binCacheFile.parentFile, binCacheFile.name + ".tmp")
                DataOutputStream(BufferedOutputStream(FileOutputStream(tmp))).use { dos ->
                    dos.writeInt(BIN_MAGIC)
                    dos.writeInt(BIN_VERSION)
                    dos.writeLong(entry.updatedAtMs)

                    dos.writeInt(entry.categories.size)
                    entry.categories.forEach { cat ->
                        dos.writeUTF(cat.id)
                        dos.writeUTF(cat.name)
                    }

                    // Field order here must match readFromBinary exactly. Any change to this
                    // layout also needs a new BIN_VERSION, so that older files are rejected
                    // instead of misread.
                    val toWrite = if (entry.channels.size > MAX_CHANNELS_PERSISTED)
                        entry.channels.take(MAX_CHANNELS_PERSISTED) else entry.channels
                    dos.writeInt(toWrite.size)
                    toWrite.forEach { ch ->
                        dos.writeUTF(ch.id)
                        dos.writeUTF(ch.name)
                        dos.writeUTF(ch.streamId)
                        dos.writeUTF(ch.streamIcon)
                        dos.writeUTF(ch.categoryId)
                        dos.writeUTF(ch.epgChannelId)
                        dos.writeInt(ch.num)
                        dos.writeUTF(ch.playableUrl)
                        dos.writeUTF(ch.sourceProviderId)
                        // writeUTF throws for a string whose encoded form exceeds 65,535 bytes.
                        // That failure lands in the catch below, and no sidecar is produced for
                        // that entry.
                        dos.writeBoolean(ch.tvArchive); dos.writeInt(ch.catchupDays)
                    }
                }
                // Write to a temp file first, then swap it in place of the old one, unless the
                // sidecar was dropped or replaced since this write was started.
                synchronized(binSwapLock) {
                    // A mismatch means put or clear ran after this write was scheduled, so this
                    // temp file holds outdated data and is discarded.
                    if (gen != binGeneration) {
                        tmp.delete()
                    } else {
                        if (binCacheFile.exists()) binCacheFile.delete()
                        tmp.renameTo(binCacheFile)
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "GUIDE_BIN_WRITE_FAIL message=${t.message.orEmpty()}")
            }
        } }
    }

    /**
     * Streams tokens instead of loading the whole file into a string, so memory grows with the
     * parsed entries rather than with the raw text. Any parse error returns null for the whole
     * file, without partial results.
     */
    private fun streamParseFile(file: File): GuideCacheEntry? {
        var updatedAtMs = 0L
        val categories = ArrayList<XtreamCategory>(200)
        val channels = ArrayList<XtreamChannel>(20_000)
        return try {
            JsonReader(FileReader(file)).use { reader ->
                reader.isLenient = true
                // The file is expected to be one object. Unknown top-level keys are skipped, so
                // extra fields do not break reading.
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "updatedAtMs" -> updatedAtMs = reader.nextLong()
                        "categories" -> {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                reader.beginObject()
                                var id = ""
                                var name = ""
                                while (reader.hasNext()) {
                                    when (reader.nextName()) {
                                        "id" -> id = safeNextString(reader)
                                        "name" -> name = safeNextString(reader)
                                        else -> reader.skipValue()
                                    }
                                }
                                reader.endObject()
                                if (id.isNotBlank() && name.isNotBlank()) {
                                    categories.add(XtreamCategory(id = id, name = name))
                                }
                            }
                            reader.endArray()
                        }
                        "channels" -> {
                            reader.beginArray()
                            var parsed = 0
                            // Only stored channels count toward the cap; records with a blank id
                            // or name do not. Once 30,000 are stored, the loop below skips the
                            // remaining elements so that endArray still matches.
                            while (reader.hasNext() && parsed < MAX_CHANNELS_PERSISTED) {
                                reader.beginObject()
                                var id = ""
                                var name = ""
                                var streamId = ""
                                var streamIcon = ""
                                var categoryId = ""
                                var epgChannelId = ""
                                var num = 0
                                var playableUrl = ""
                                var sourceProviderId = "primary-xtream"
                                var tvArchive = false; var catchupDays = 0
                                while (reader.hasNext()) {
                                    when (reader.nextName()) {
                                        "id" -> id = safeNextString(reader)
                                        "name" -> name = safeNextString(reader)
                                        "streamId" -> streamId = safeNextString(reader)
                                        "streamIcon" -> streamIcon = safeNextString(reader)
                                        "categoryId" -> categoryId = safeNextString(reader)
                                        "epgChannelId" -> epgChannelId = safeNextString(reader)
                                        "num" -> num = safeNextString(reader).toIntOrNull() ?: 0
                                        "playableUrl" -> playableUrl = safeNextString(reader)
                                        "sourceProviderId" -> sourceProviderId = safeNextString(reader).ifBlank { "primary-xtream" }
                                        "tvArchive" -> tvArchive = reader.nextBoolean()
                                        "catchupDays" -> catchupDays = safeNextString(reader).toIntOrNull() ?: 0
                                        else -> reader.skipValue()
                                    }
                                }
                                reader.endObject()
                                if (id.isNotBlank() && name.isNotBlank()) {
                                    channels.add(
                                        XtreamChannel(
                                            id = id,
                                            name = name,
                                            streamId = streamId,
                                            streamIcon = streamIcon,
                                            categoryId = categoryId,
                                            epgChannelId = epgChannelId,
                                            num = num,
                                            playableUrl = playableUrl,
                                            sourceProviderId = sourceProviderId,
                                            tvArchive = tvArchive, catchupDays = catchupDays
                                        )
                                    )
                                    parsed++
                                }
                            }
                            while (reader.hasNext()) {
                                reader.skipValue()
                            }
                            reader.endArray()
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }
            // A missing, zero or negative timestamp makes the whole file count as absent, even if
            // it has channels. The lists are trimmed so the preset capacities are not kept.
            if (updatedAtMs <= 0L) null else {
                categories.trimToSize()
                channels.trimToSize()
                GuideCacheEntry(
                    updatedAtMs = updatedAtMs,
                    categories = categories,
                    channels = channels
                )
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * A JSON null becomes an empty string and other values are trimmed. A blank id or name
     * therefore drops the record, and a null provider id ends up as the default.
     */
    private fun safeNextString(reader: JsonReader): String {
        return if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            ""
        } else {
            reader.nextString().trim()
        }
    }

    /**
     * Returns null when the key is absent or the read throws. An oversized blob is removed without
     * being parsed.
     */
    private fun migrateLegacyPrefs(): GuideCacheEntry? {
        val raw = runCatching { legacyPrefs.getString(KEY_CACHE, null) }.getOrNull()
            ?: return null
        // Measured in UTF-8 bytes, the same unit as the file length checks, so all three paths use
        // one MAX_CACHE_BYTES limit.
        if (raw.toByteArray(Charsets.UTF_8).size.toLong() > MAX_CACHE_BYTES) {
            Log.w(TAG, "GUIDE_CACHE_SKIP reason=legacy_blob_too_large bytes=${raw.toByteArray(Charsets.UTF_8).size}")
            legacyPrefs.edit().remove(KEY_CACHE).apply()
            return null
        }
        val parsed = parse(raw) ?: return null
        try {
            cacheFile.parentFile?.mkdirs()
            // Copies the raw text unchanged rather than re-serialising it. The legacy key is
            // removed only if this write succeeds. Either way the parsed entry is returned.
            cacheFile.writeText(raw)
            legacyPrefs.edit().remove(KEY_CACHE).apply()
        } catch (_: Throwable) { /* ignore */ }
        return parsed
    }

    /**
     * Used only by the migration path. It parses the whole blob into a JSON tree, with the same
     * timestamp rule and the same 30,000-channel cap as streamParseFile.
     */
    private fun parse(raw: String): GuideCacheEntry? {
        return try {
            val root = JSONObject(raw)
            val updatedAtMs = root.optLong("updatedAtMs", 0L)
            if (updatedAtMs <= 0L) return null

            val categories = mutableListOf<XtreamCategory>()
            val categoryArray = root.optJSONArray("categories") ?: JSONArray()
            for (i in 0 until categoryArray.length()) {
                val obj = categoryArray.optJSONObject(i) ?: continue
                val id = obj.optString("id").trim()
                val name = obj.optString("name").trim()
                if (id.isNotBlank() && name.isNotBlank()) {
                    categories += XtreamCategory(id = id, name = name)
                }
            }

            val channels = mutableListOf<XtreamChannel>()
            val channelArray = root.optJSONArray("channels") ?: JSONArray()
            // Unlike the streaming reader, this cap counts array positions, so skipped records
            // still use up the limit.
            val limit = minOf(channelArray.length(), MAX_CHANNELS_PERSISTED)
            for (i in 0 until limit) {
                val obj = channelArray.optJSONObject(i) ?: continue
                val id = obj.optString("id").trim()
                val name = obj.optString("name").trim()
                if (id.isBlank() || name.isBlank()) continue
                channels += XtreamChannel(
                    id = id,
                    name = name,
                    streamId = obj.optString("streamId"),
                    streamIcon = obj.optString("streamIcon"),
                    categoryId = obj.optString("categoryId"),
                    epgChannelId = obj.optString("epgChannelId"),
                    num = obj.optInt("num", 0),
                    playableUrl = obj.optString("playableUrl"),
                    sourceProviderId = obj.optString("sourceProviderId").ifBlank { "primary-xtream" },
                    tvArchive = obj.optBoolean("tvArchive"), catchupDays = obj.optInt("catchupDays", 0)
                )
            }
            GuideCacheEntry(
                updatedAtMs = updatedAtMs,
                categories = categories,
                channels = channels
            )
        } catch (_: Throwable) {
            null
        }
    }

    // Decides once whether the hot cache is soft-referenced (low-end hardware).
    private fun ensureSoftMode() {
        // The result sits in the companion object, so the device profile is queried at most once
        // per process. If that lookup throws, the strong-reference mode is used.
        if (hotSoftResolved) return
        val lowEnd = try {
            DeviceProfileRegistry.current(appContext)
                .isLowEndHardware()
        } catch (_: Throwable) {
            false
        }
        hotSoftMode = lowEnd
        hotSoftResolved = true
    }

    /**
     * In soft mode the GC may clear the referent, and this then returns null so get re-reads disk.
     */
    private fun hotGet(): GuideCacheEntry? =
        if (hotSoftMode) hotSoft?.get() else hotStrong

    /**
     * Only one slot is ever filled, the one for the current mode, so hotGet cannot pick up a
     * leftover value from the other slot.
     */
    private fun hotSet(e: GuideCacheEntry?) {
        if (e == null) {
            hotStrong = null
            hotSoft = null
            return
        }
        if (hotSoftMode) {
            hotSoft = SoftReference(e)
            hotStrong = null
        } else {
            hotStrong = e
            hotSoft = null
        }
    }

    /**
     * Holding this state here lets every GuideCacheStore instance share one hot entry, one demo
     * view and one sidecar generation.
     */
    companion object {
        private const val PREFS_NAME = "hudson_tv_guide_cache"
        private const val KEY_CACHE = "guide_cache"
        private const val GUIDE_CACHE_FILE = "live_guide_cache_v3.json"
        private const val GUIDE_CACHE_BIN_FILE = "live_guide_cache_v3.bin"
        /**
         * The limit is applied to the JSON file, the sidecar and the legacy blob before any of
         * them is parsed.
         */
        private const val MAX_CACHE_BYTES = 64_000_000L
        /**
         * Applied at write time and again by every reader, so older or hand-edited files are
         * bounded too.
         */
        private const val MAX_CHANNELS_PERSISTED = 30_000
        private const val TAG = "GuideCacheStore"

        // Compact binary format magic + version.
        private const val BIN_MAGIC  = 0x48554442  // "HUDB" in ASCII
        /**
         * Checked on read. A sidecar with any other value is ignored and rebuilt from JSON.
         */
        private const val BIN_VERSION = 2

        // Serialises sidecar writers; the swap lock guards the generation check and rename.
        private val binWriteLock = Any()
        private val binSwapLock = Any()
        @Volatile private var binGeneration = 0

        /**
         * Holds (source entry, mapped entry). The source is kept so demoView can test identity
         * against the current hot entry.
         */
        @Volatile private var demoHot: Pair<GuideCacheEntry, GuideCacheEntry>? = null
        @Volatile private var hotStrong: GuideCacheEntry? = null
        @Volatile private var hotSoft: SoftReference<GuideCacheEntry>? = null
        @Volatile private var hotSoftMode: Boolean = false
        @Volatile private var hotSoftResolved: Boolean = false

        /**
         * Clears only the in-memory entry. Disk files, the soft-mode decision and the demo view
         * stay, so the next get re-reads disk.
         */
        fun invalidateHotCache() {
            hotStrong = null
            hotSoft = null
        }
    }
}
