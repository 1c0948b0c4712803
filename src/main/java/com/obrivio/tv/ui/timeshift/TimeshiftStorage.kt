/*
 * Maps a channel key to a directory of its own under the app's files dir, then lists, clears or
 * writes that directory's contents. Every path goes through sanitizeChannelKey, so raw keys that
 * sanitize to the same string share one directory.
 */
package com.obrivio.tv.ui.timeshift

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Where the timeshift buffer lives on disk: files/timeshift/<channel>/ with seg_N.ts segments,
 * buffer.m3u8 and meta.json.
 */
object TimeshiftStorage {

    /**
     * Characters other than letters, digits, dot, underscore and hyphen become "_". For example "
     * news/24 " becomes "news_24", and a blank key becomes "live".
     */
    fun sanitizeChannelKey(channelKey: String): String =
        channelKey.trim().replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "live" }

    fun rootDir(context: Context): File = File(context.filesDir, "timeshift")

    fun channelDir(context: Context, channelKey: String): File =
        File(rootDir(context), sanitizeChannelKey(channelKey))

    fun playlistFile(context: Context, channelKey: String): File =
        File(channelDir(context, channelKey), "buffer.m3u8")

    /** Closed segments of the channel, oldest first. */
    fun segmentFiles(context: Context, channelKey: String): List<File> =
        channelDir(context, channelKey)
            .listFiles { f -> f.isFile && f.name.startsWith("seg_") && f.name.endsWith(".ts") }
            ?.sortedBy { it.name }
            .orEmpty()

    /**
     * Removes the whole channel directory, including its segments, playlist and meta.
     */
    fun clearChannel(context: Context, channelKey: String) {
        channelDir(context, channelKey).deleteRecursively()
    }

    fun writeMeta(
        context: Context,
        channelKey: String,
        segmentDurationSec: Int,
        totalBytes: Long,
        maxBytes: Long,
        mediaSequence: Long,
        segmentNames: List<String>
    ) {
        val dir = channelDir(context, channelKey)
        // mkdirs lets the meta be written before any segment exists.
        dir.mkdirs()
        val meta = JSONObject()
            .put("channelKey", channelKey)
            .put("segmentDurationSec", segmentDurationSec)
            .put("totalBytes", totalBytes)
            .put("maxBytes", maxBytes)
            .put("mediaSequence", mediaSequence)
            .put("segments", JSONArray(segmentNames))
            .put("updatedAtMs", System.currentTimeMillis())
        // Each call overwrites the previous meta.json, and updatedAtMs records the wall-clock time
        // of this write.
        File(dir, "meta.json").writeText(meta.toString())
    }
}
