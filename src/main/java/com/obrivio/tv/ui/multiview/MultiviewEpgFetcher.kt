/*
 * Looks up the current programme for a live channel from an Xtream-style player_api.php endpoint
 * and keeps successful results per stream id for five minutes. fetch checks its arguments and the
 * cache under a lock, then runs a blocking OkHttp call on the IO dispatcher. parse takes the first
 * listing, decodeTitle turns the Base64 title into text, and fmtTime renders the start and stop
 * times. Errors, non-2xx replies and empty listings give null and are not cached, so the next call
 * tries again; invalidate drops one entry to force a new request.
 */
package com.obrivio.tv.ui.multiview

import android.util.Base64
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches compact EPG info (title + time range) for a live channel via the Xtream
 * `get_short_epg` API endpoint.  Results are cached in-memory for [CACHE_MS].
 */
internal object MultiviewEpgFetcher {

    private const val TAG        = "MultiviewEpgFetcher"
    private const val CACHE_MS   = 5 * 60 * 1000L   // 5 min
    /**
     * One client is shared by all calls, with 5-second connect and read timeouts, so a stalled
     * server ends in the catch block and null.
     */
    private val http             = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    data class EpgInfo(val title: String, val timeRange: String) { val nowTitle: String get() = title }

    // streamId → (fetchTimeMs, EpgInfo); only successful results are stored
    private val cache = HashMap<String, Pair<Long, EpgInfo>>()

    /**
     * Returns the current-programme title + "H:mm – H:mm" for [streamId], or null
     * if nothing is available. The request runs on [Dispatchers.IO].
     */
    suspend fun fetch(
        baseUrl: String,
        user: String,
        pass: String,
        streamId: String
    ): EpgInfo? {
        if (baseUrl.isBlank() || user.isBlank() || pass.isBlank() || streamId.isBlank()) return null

        // Return cached result while still fresh
        synchronized(cache) {
            val entry = cache[streamId]
            // An entry stored at t=0 is returned until t=299999 ms; from 300000 ms a new request
            // is made, and the old entry stays in the map until a success replaces it.
            if (entry != null && System.currentTimeMillis() - entry.first < CACHE_MS) {
                return entry.second
            }
        }

        return withContext(Dispatchers.IO) {
            try {
                val url = "${baseUrl.trimEnd('/')}/player_api.php" +
                    "?username=${java.net.URLEncoder.encode(user, "UTF-8")}&password=${java.net.URLEncoder.encode(pass, "UTF-8")}&action=get_short_epg&stream_id=$streamId&limit=1"
                val req  = Request.Builder().url(url).build()
                // use closes the response on every path, including the early null returns.
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.w(TAG, "EPG HTTP ${resp.code} for stream $streamId")
                        return@withContext null
                    }
                    val json = resp.body?.string() ?: return@withContext null
                    parse(json)?.also { result ->
                        synchronized(cache) { cache[streamId] = System.currentTimeMillis() to result }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "EPG fetch failed for stream $streamId: ${e.message}")
                null
            }
        }
    }

    /** Clears the cached entry for one channel. */
    fun invalidate(streamId: String) {
        synchronized(cache) { cache.remove(streamId) }
    }

    // ── private helpers ─────────────────────────────────────────────────────────

    private fun parse(json: String): EpgInfo? {
        return try {
            // Only the first listing is read, matching limit=1 in the query; a missing or empty
            // array gives null.
            val listings = JSONObject(json).optJSONArray("epg_listings") ?: return null
            if (listings.length() == 0) return null
            val first     = listings.getJSONObject(0)
            val rawTitle  = first.optString("title", "")
            val decoded   = decodeTitle(rawTitle)
            if (decoded.isBlank()) return null

            val startTs   = first.optLong("start_timestamp", 0L)
            val stopTs    = first.optLong("stop_timestamp",  0L)
            // Both timestamps must be positive, or timeRange is empty while the title is still
            // returned.
            val timeRange = if (startTs > 0 && stopTs > 0) {
                "${fmtTime(startTs)} – ${fmtTime(stopTs)}"
            } else ""

            EpgInfo(title = decoded, timeRange = timeRange)
        } catch (e: Exception) {
            Log.w(TAG, "EPG parse error: ${e.message}")
            null
        }
    }

    private fun decodeTitle(raw: String): String {
        if (raw.isBlank()) return ""
        return try {
            // If Base64 decoding throws, the trimmed raw title is used instead.
            Base64.decode(raw, Base64.DEFAULT).toString(Charsets.UTF_8).trim()
        } catch (_: Exception) {
            raw.trim()
        }
    }

    private fun fmtTime(epochSec: Long): String {
        val cal = java.util.Calendar.getInstance()
        // Timestamps are epoch seconds, so they are scaled to milliseconds and shown in the
        // default time zone as 24-hour H:mm, e.g. 14:05.
        cal.timeInMillis = epochSec * 1000L
        return String.format("%d:%02d", cal.get(java.util.Calendar.HOUR_OF_DAY),
            cal.get(java.util.Calendar.MINUTE))
    }
}
