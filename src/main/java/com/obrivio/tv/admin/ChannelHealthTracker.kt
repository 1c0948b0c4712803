package com.obrivio.tv.admin

import android.content.Context
import com.obrivio.tv.ui.remote.InternalLogBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Tracks per-channel health metrics and ships them to R2.
 * R2 path: channel-health/{deviceId}.json
 *
 * Tracks: play count, last played, error count, last error, avg load time,
 * avg bitrate, buffer events.
 *
 * Uses SharedPreferences for local persistence so data survives app restart.
 */
object ChannelHealthTracker {

    private const val PREFS_NAME = "channel_health"
    private const val KEY_DATA = "data"

    private var data: JSONObject = JSONObject() // root: {"channels": {"CNN": {...}, ...}}

    /** Load locally persisted data on startup. */
    @Synchronized
    fun init(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_DATA, null)
        data = if (saved != null) {
            // A corrupt or unreadable saved blob is discarded and tracking restarts from empty
            // rather than failing startup.
            try { JSONObject(saved) } catch (_: Throwable) { JSONObject() }
        } else {
            JSONObject()
        }
    }

    /** Call when playback starts on a channel. */
    @Synchronized
    fun recordPlayStart(channelName: String) {
        if (channelName.isBlank()) return
        // The first play start creates both the "channels" root and this channel's entry.
        val channels = data.optJSONObject("channels") ?: JSONObject().also { data.put("channels", it) }
        val ch = channels.optJSONObject(channelName) ?: JSONObject().also { channels.put(channelName, it) }

        ch.put("playCount", ch.optInt("playCount", 0) + 1)
        ch.put("lastPlayed", isoNow())
        ch.put("loadStartMs", System.currentTimeMillis())
    }

    /** Call when playback successfully starts. */
    @Synchronized
    fun recordPlaySuccess(channelName: String, bitrateBytes: Long) {
        if (channelName.isBlank()) return
        // Success never creates entries, so a success without a prior recordPlayStart is ignored.
        val channels = data.optJSONObject("channels") ?: return
        val ch = channels.optJSONObject(channelName) ?: return

        // Calculate load time
        val loadStart = ch.optLong("loadStartMs", 0L)
        if (loadStart > 0) {
            val loadMs = System.currentTimeMillis() - loadStart
            // Incremental mean over play starts. For example, with playCount 3, a previous average
            // of 1000 and loadMs of 1600, the result is (1000*2 + 1600)/3 = 1200. On the first
            // sample the previous average defaults to loadMs, so the result is loadMs.
            val playCount = ch.optInt("playCount", 1).coerceAtLeast(1)
            val prevAvg = ch.optLong("avgLoadTimeMs", loadMs)
            val newAvg = ((prevAvg * (playCount - 1)) + loadMs) / playCount
            ch.put("avgLoadTimeMs", newAvg)
            // Removing the start time means a repeated success call for the same start does not
            // add a second sample.
            ch.remove("loadStartMs")
        }

        // Running average bitrate
        if (bitrateBytes > 0) {
            val prevAvg = ch.optLong("avgBitrate", bitrateBytes)
            // This is not a true mean: each update halves the weight of all earlier samples. For
            // example, a previous value of 4000 and a new value of 2000 give 3000. The first
            // sample stores the value unchanged.
            ch.put("avgBitrate", (prevAvg + bitrateBytes) / 2)
        }

        // Clear last error on successful play
        ch.put("lastError", JSONObject.NULL)
    }

    /** Call when a playback error occurs. */
    @Synchronized
    fun recordError(channelName: String, errorCode: String) {
        if (channelName.isBlank()) return
        val channels = data.optJSONObject("channels") ?: JSONObject().also { data.put("channels", it) }
        val ch = channels.optJSONObject(channelName) ?: JSONObject().also { channels.put(channelName, it) }

        ch.put("errorCount", ch.optInt("errorCount", 0) + 1)
        ch.put("lastError", errorCode)
        // Dropping the timer keeps a later success from counting the failed attempt's time as load
        // time.
        ch.remove("loadStartMs") // Clear pending load timer on error
    }

    /** Call when a buffer/stall event occurs. */
    @Synchronized
    fun recordBufferEvent(channelName: String) {
        if (channelName.isBlank()) return
        // The fresh objects are written back only after the playCount check, so buffer events
        // never create entries for channels that were never started.
        val channels = data.optJSONObject("channels") ?: JSONObject()
        val ch = channels.optJSONObject(channelName) ?: JSONObject()
        if (ch.optInt("playCount", 0) == 0) return // never played
        ch.put("bufferEvents", ch.optInt("bufferEvents", 0) + 1)
        channels.put(channelName, ch)
        data.put("channels", channels)
    }

    /** Get total error count across all channels. */
    @Synchronized
    fun getTotalErrorCount(): Int {
        val channels = data.optJSONObject("channels") ?: return 0
        var total = 0
        val keys = channels.keys()
        while (keys.hasNext()) {
            val ch = channels.optJSONObject(keys.next())
            total += ch?.optInt("errorCount", 0) ?: 0
        }
        return total
    }

    /** Get count of channels with errors. */
    @Synchronized
    fun getProblemChannelCount(): Int {
        val channels = data.optJSONObject("channels") ?: return 0
        var count = 0
        val keys = channels.keys()
        while (keys.hasNext()) {
            val ch = channels.optJSONObject(keys.next())
            if ((ch?.optInt("errorCount", 0) ?: 0) > 0) count++
        }
        return count
    }

    /** Save channel health data to SharedPreferences. */
    @Synchronized
    fun saveLocal(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_DATA, data.toString()).apply()
    }

    /**
     * Ship channel health data to R2: channel-health/{deviceId}.json
     */
    fun shipToR2(context: Context) {
        // When admin is disabled, nothing is shipped or saved locally.
        if (!AdminConfig.isEnabled()) return

        try {
            val deviceId = DeviceIdentity.getDeviceId(context)

            val payload: JSONObject
            // Only payload assembly is locked; the PUT runs outside the lock so record calls are
            // not blocked during the upload.
            synchronized(this) {
                payload = JSONObject()
                payload.put("deviceId", deviceId)
                payload.put("lastUpdated", isoNow())
                payload.put("channels", JSONObject((data.optJSONObject("channels") ?: JSONObject()).toString()))
            }

            val path = "channel-health/$deviceId.json"
            val body = payload.toString(2)
            val ok = R2Helper.putObject(path, body)

            // Data is never cleared after shipping, so each upload carries cumulative totals.
            // Every path below saves locally.
            if (ok) {
                saveLocal(context)
                val n = payload.optJSONObject("channels")?.length() ?: 0
                InternalLogBuffer.log("CHANNEL_HEALTH", "Shipped $n channel(s) to R2")
            } else {
                InternalLogBuffer.log("CHANNEL_HEALTH", "R2 PUT failed — data saved locally")
                saveLocal(context)
            }
        } catch (t: Throwable) {
            InternalLogBuffer.log("CHANNEL_HEALTH", "shipToR2 error: ${t.message}")
            saveLocal(context)
        }
    }

    private fun isoNow(): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // literal 'Z' is correct only because the zone is set to UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }
}
