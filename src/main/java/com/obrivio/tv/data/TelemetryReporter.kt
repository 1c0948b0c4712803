/*
 * Keeps anonymous usage counters in a private SharedPreferences file and posts them as one JSON
 * report. The record methods are synchronized on the object, and each reads a counter or JSON
 * blob, changes it and writes it back, so concurrent calls do not lose updates. maybeReport checks
 * the daily timestamp and the reporting flag, then on an IO coroutine takes the payload and a raw
 * snapshot of the prefs together under the same lock. After a 2xx reply it subtracts the snapshot
 * from the current values, so counts recorded while the request was in flight stay for the next
 * report.
 */
package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.obrivio.tv.admin.DeviceIdentity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Anonymous telemetry reporter.
 *
 * Collects persisted counters (since last report):
 *  - app crash count
 *  - minutes of live TV watched
 *  - top channels by minutes
 *  - top VOD titles opened
 *  - error counts by tag (STREAM_TIMEOUT, etc.)
 *
 * Sends at most once per 24h to [ENDPOINT].
 */
object TelemetryReporter {

    private const val ENDPOINT = "https://telemetry-collector.example/api/telemetry"

    private val MEDIA_JSON = "application/json".toMediaType()
    /**
     * Built lazily the first time a report is sent, with a 10 s connect timeout and 15 s write and
     * read timeouts. Every later report reuses this one client.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private const val PREFS = "hudson_telemetry"
    private const val K_DEVICE_ID = "device_uuid"
    private const val K_CRASHES = "crashes"
    private const val K_MINUTES = "minutes_watched"
    private const val K_CHANNEL_MAP = "channel_minutes_json"
    private const val K_TITLE_LIST = "opened_titles_json"
    private const val K_ERROR_MAP = "error_counts_json"
    /**
     * Epoch millis of the last successful report. A missing value reads as 0, so a fresh install
     * passes the day check on its first maybeReport.
     */
    private const val K_LAST_POST_AT = "last_post_at_ms"

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    /**
     * maybeReport sets this before launching and the completion handler clears it, so at most one
     * report is in flight at a time.
     */
    private val reporting = AtomicBoolean(false)

    // ── Public API ──────────────────────────────────────────────────────────

    @Synchronized
    fun recordCrash(ctx: Context) {
        val p = prefs(ctx)
        // apply() updates the in-memory value at once, so the next synchronized read sees the
        // increment even before it reaches disk.
        p.edit().putInt(K_CRASHES, p.getInt(K_CRASHES, 0) + 1).apply()
    }

    @Synchronized
    fun recordPlaybackMinutes(ctx: Context, channelId: String, minutes: Int) {
        // Zero or negative minutes record nothing, not even the total.
        if (minutes <= 0) return
        val p = prefs(ctx)
        p.edit().putInt(K_MINUTES, p.getInt(K_MINUTES, 0) + minutes).apply()
        // A blank channel still adds to the total minutes but gets no per-channel entry.
        if (channelId.isBlank()) return
        // keep per-channel map (JSON) — small blob
        val json = p.getString(K_CHANNEL_MAP, "{}") ?: "{}"
        // A corrupt stored blob resets the map instead of throwing.
        val obj = try { JSONObject(json) } catch (_: Throwable) { JSONObject() }
        // For example, {"ch1":30} plus 15 minutes on ch1 becomes {"ch1":45}.
        obj.put(channelId, obj.optInt(channelId, 0) + minutes)
        p.edit().putString(K_CHANNEL_MAP, obj.toString()).apply()
    }

    @Synchronized
    fun recordTitleOpened(ctx: Context, titleId: String) {
        if (titleId.isBlank()) return
        val p = prefs(ctx)
        val arr = p.getString(K_TITLE_LIST, "[]") ?: "[]"
        // Entries stay in the order they were opened, and duplicates are kept, because
        // buildPayload counts repeats.
        val a = try { JSONArray(arr) } catch (_: Throwable) { JSONArray() }
        a.put(titleId)
        // cap at 500 entries
        if (a.length() > 500) {
            val newA = JSONArray()
            // Keeps the newest 500. With 501 entries it copies indices 1 to 500 and drops the
            // oldest.
            for (i in (a.length() - 500) until a.length()) newA.put(a.get(i))
            p.edit().putString(K_TITLE_LIST, newA.toString()).apply()
        } else {
            p.edit().putString(K_TITLE_LIST, a.toString()).apply()
        }
    }

    object Tag {
        const val STREAM_TIMEOUT = "STREAM_TIMEOUT"
        const val STREAM_404 = "STREAM_404"
        const val STREAM_PROVIDER_4XX = "STREAM_PROVIDER_4XX"
        const val STREAM_PROVIDER_5XX = "STREAM_PROVIDER_5XX"
        const val STREAM_CONN_DROPPED = "STREAM_CONN_DROPPED"
        const val STREAM_CODEC = "STREAM_CODEC"
        const val PLAYER_INIT_FAIL = "PLAYER_INIT_FAIL"
        const val EPG_FETCH_FAIL = "EPG_FETCH_FAIL"
        const val VOD_CACHE_LOAD_FAIL = "VOD_CACHE_LOAD_FAIL"
        const val TMDB_ENRICH_FAIL = "TMDB_ENRICH_FAIL"
    }

    @Synchronized
    fun recordError(ctx: Context, tag: String) {
        if (tag.isBlank()) return
        val p = prefs(ctx)
        val json = p.getString(K_ERROR_MAP, "{}") ?: "{}"
        val obj = try { JSONObject(json) } catch (_: Throwable) { JSONObject() }
        // Any non-blank tag string is counted, not only the Tag constants.
        obj.put(tag, obj.optInt(tag, 0) + 1)
        p.edit().putString(K_ERROR_MAP, obj.toString()).apply()
    }

    /**
     * Best-effort daily report. Returns early when the last report is less than a day old.
     */
    fun maybeReport(ctx: Context, scope: CoroutineScope) {
        if (ENDPOINT.contains("YOUR_ACCOUNT")) return // not configured yet
        val p = prefs(ctx)
        val lastPost = p.getLong(K_LAST_POST_AT, 0L)
        val now = System.currentTimeMillis()
        // Also returns when the clock has moved back before lastPost, since the difference is then
        // negative.
        if (now - lastPost < DAY_MS) return
        if (!reporting.compareAndSet(false, true)) return
        scope.launch(Dispatchers.IO) {
            try {
                // Both are taken under the lock the record methods hold, so the payload and the
                // snapshot describe the same counter state. The snapshot later shows exactly which
                // amounts were sent.
                val (payload, sent) = synchronized(this@TelemetryReporter) { buildPayload(ctx) to p.all }
                val body = payload.toString().toRequestBody(MEDIA_JSON)
                val req = Request.Builder().url(ENDPOINT).post(body).build()
                // Reported counts are removed and the timestamp is set only after a 2xx response. A failed or
                // thrown request keeps everything, and the next maybeReport tries again. The
                // stored timestamp is the time maybeReport was called, not when the response
                // arrived.
                http.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        // Remove reported counts + update last-post timestamp
                        synchronized(this@TelemetryReporter) {
                            // Each counter becomes current minus sent. If 3 crashes were sent and
                            // 1 more was recorded during the request, 4 − 3 leaves 1.
                            p.edit()
                                .putLong(K_LAST_POST_AT, now)
                                .putInt(K_CRASHES, p.getInt(K_CRASHES, 0) - (sent[K_CRASHES] as? Int ?: 0))
                                .putInt(K_MINUTES, p.getInt(K_MINUTES, 0) - (sent[K_MINUTES] as? Int ?: 0))
                                .putString(K_CHANNEL_MAP, subtractCounts(p.getString(K_CHANNEL_MAP, "{}"), sent[K_CHANNEL_MAP]))
                                .putString(K_TITLE_LIST, unsentTitles(p.getString(K_TITLE_LIST, "[]"), sent[K_TITLE_LIST]))
                                .putString(K_ERROR_MAP, subtractCounts(p.getString(K_ERROR_MAP, "{}"), sent[K_ERROR_MAP]))
                                .apply()
                        }
                    }
                }
            } catch (_: Throwable) { /* silent — counters are kept for the next attempt */ }
        }.invokeOnCompletion { reporting.set(false) }
    }

    // ── Internal ────────────────────────────────────────────────────────────

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Keys that fall to zero or below are removed, and keys only in cur are kept. For example, cur
     * {"a":10,"b":2} minus sent {"a":7,"b":2} gives {"a":3}.
     */
    private fun subtractCounts(cur: String?, sent: Any?): String {
        val left = try { JSONObject(cur ?: "{}") } catch (_: Throwable) { JSONObject() }
        val done = try { JSONObject(sent as? String ?: "{}") } catch (_: Throwable) { JSONObject() }
        val keys = done.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val n = left.optInt(k, 0) - done.optInt(k, 0)
            if (n > 0) left.put(k, n) else left.remove(k)
        }
        return left.toString()
    }

    private fun unsentTitles(cur: String?, sent: Any?): String {
        val a = try { JSONArray(cur ?: "[]") } catch (_: Throwable) { JSONArray() }
        val s = try { JSONArray(sent as? String ?: "[]") } catch (_: Throwable) { JSONArray() }
        // Titles are appended at the end and trimmed from the front, so the sent entries are the
        // longest start of the current list that matches the end of the sent list.
        var k = minOf(a.length(), s.length())
        // Example: sent [x,y,z], current [y,z,w]. At k=3, [y,z,w] does not match [x,y,z]. At k=2,
        // [y,z] matches the sent tail [y,z], so only [w] is kept.
        while (k > 0 && (0 until k).any { a.opt(it) != s.opt(s.length() - k + it) }) k--
        val out = JSONArray()
        for (i in k until a.length()) out.put(a.opt(i))
        return out.toString()
    }

    /**
     * Called only from buildPayload, which runs under the object lock.
     */
    private fun deviceId(ctx: Context): String {
        // Prefer the shared device ID; if it is unavailable or blank, fall back to a
        // locally generated random UUID kept in prefs.
        val workerId = runCatching { DeviceIdentity.getDeviceId(ctx) }.getOrNull()
        if (!workerId.isNullOrBlank()) return workerId
        val p = prefs(ctx)
        // Once generated, the same UUID is reused for every later report that falls back to prefs.
        p.getString(K_DEVICE_ID, null)?.let { return it }
        val generated = UUID.randomUUID().toString()
        p.edit().putString(K_DEVICE_ID, generated).apply()
        return generated
    }

    private fun buildPayload(ctx: Context): JSONObject {
        val p = prefs(ctx)
        val channelObj = try { JSONObject(p.getString(K_CHANNEL_MAP, "{}") ?: "{}") } catch (_: Throwable) { JSONObject() }
        // Up to 20 channels, ranked by minutes watched.
        val topChannels = topNFromMap(channelObj, 20)
        val titleArr = try { JSONArray(p.getString(K_TITLE_LIST, "[]") ?: "[]") } catch (_: Throwable) { JSONArray() }
        // The raw title list is folded into counts, for example [a,b,a] becomes {"a":2,"b":1}, and
        // then ranked the same way as channels.
        val topTitles = topNFromMap(
            JSONObject().also { o ->
                for (i in 0 until titleArr.length()) {
                    val id = titleArr.optString(i).takeIf { it.isNotBlank() } ?: continue
                    o.put(id, o.optInt(id, 0) + 1)
                }
            },
            20,
        )
        val errorObj = try { JSONObject(p.getString(K_ERROR_MAP, "{}") ?: "{}") } catch (_: Throwable) { JSONObject() }

        return JSONObject().apply {
            put("schema", 1)
            put("deviceId", deviceId(ctx))
            put("ts", System.currentTimeMillis())
            // Uses the device's default time zone. Locale.US keeps the digits ASCII.
            put("date", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
            put("versionCode", 11228)
            put("versionName", "11.1.8")
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("sdk", Build.VERSION.SDK_INT)
            put("crashes", p.getInt(K_CRASHES, 0))
            put("minutesWatched", p.getInt(K_MINUTES, 0))
            put("topChannels", topChannels)
            put("topTitles", topTitles)
            put("errorCounts", errorObj)
        }
    }

    /**
     * Builds [{"id":…,"n":…}] sorted by count, highest first. The sort is stable, so ties keep the
     * JSONObject key order. If n exceeds the key count, every entry is returned.
     */
    private fun topNFromMap(obj: JSONObject, n: Int): JSONArray {
        val pairs = mutableListOf<Pair<String, Int>>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            pairs.add(k to obj.optInt(k, 0))
        }
        val top = pairs.sortedByDescending { it.second }.take(n)
        val arr = JSONArray()
        for ((id, count) in top) {
            arr.put(JSONObject().apply { put("id", id); put("n", count) })
        }
        return arr
    }
}
