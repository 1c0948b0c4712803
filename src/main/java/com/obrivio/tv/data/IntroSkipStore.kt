package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Remote manifest of per-episode intro and credits markers, cached on disk.
 *
 *  - Times are stored as seconds in the manifest and converted to ms at
 *    the read boundary here.
 *  - If the manifest fetch fails, the JSON is malformed, or the target
 *    episode isn't in the file, [markersFor] returns null.
 *
 * A [refreshFromR2] call fetches the manifest. On IO errors the store
 * falls back to the disk cache or an empty snapshot.
 */
object IntroSkipStore {

    private const val TAG = "IntroSkipStore"
    private const val MANIFEST_URL = "https://manifest-proxy.example/admin/manifests/introskip.json"
    private const val CACHE_FILE = "introskip_manifest_cache.json"

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** Marker payload, times in milliseconds. */
    data class Marker(
        /** -1 when the manifest has no intro start for this episode. */
        val introStartMs: Long,
        val introEndMs: Long,
        /** -1 when no credits marker for this episode. */
        val creditsStartMs: Long,
        /** Marker origin; defaults to "auto". */
        val source: String,
        /** Detection confidence; defaults to 0.0. */
        val confidence: Double,
    ) {
        /**
         * A missing start (-1) with a positive end still counts as an intro, for example -1 to
         * 90000.
         */
        val hasIntro: Boolean get() = introEndMs > introStartMs && introEndMs > 0
        val hasCredits: Boolean get() = creditsStartMs > 0
    }

    private data class Snapshot(
        val version: Long,
        /** series id → season string → episode string → marker */
        val series: Map<String, Map<String, Map<String, Marker>>>,
        val fetchedAtMs: Long,
    ) {
        val isEmpty: Boolean get() = series.isEmpty()
    }

    @Volatile private var memo: Snapshot? = null

    private fun current(ctx: Context): Snapshot {
        memo?.let { return it }
        readDiskCache(ctx)?.let { runCatching { parse(it) }.getOrNull()?.let {
            memo = it
            return it
        } }
        // The empty snapshot is memoized with version 0 so later lookups skip the disk; any
        // fetched manifest with version 0 or higher replaces it.
        val fresh = Snapshot(0L, emptyMap(), 0L)
        memo = fresh
        return fresh
    }

    /**
     * Returns markers for the given (series, season, episode), or null when
     * none exist. Looks up the full id first, then the part after `::`.
     *
     * Season and episode are matched by exact key first, then by numeric
     * value so String-vs-Int mismatches don't cause silent misses.
     */
    fun markersFor(ctx: Context, seriesId: String?, season: Int, episode: Int): Marker? {
        val id = seriesId?.trim().orEmpty()
        if (id.isBlank() || season < 0 || episode < 0) return null
        val snap = current(ctx)
        val raw = snap.series[id]
            ?: snap.series[id.substringAfter("::", id)]
            ?: return null
        // The numeric fallback lets a key such as "01" match season 1; with several matching keys
        // the first in map order wins.
        val seasonMap = raw[season.toString()]
            ?: raw.entries.firstOrNull { it.key.toIntOrNull() == season }?.value
            ?: return null
        return seasonMap[episode.toString()]
            ?: seasonMap.entries.firstOrNull { it.key.toIntOrNull() == episode }?.value
    }

    /**
     * Fetches the remote manifest and, on successful validation, replaces
     * the in-memory snapshot + disk cache.
     * Returns true when the snapshot was replaced.
     */
    fun refreshFromR2(ctx: Context): Boolean {
        val body = runCatching {
            val req = Request.Builder().url(MANIFEST_URL).header("Accept", "application/json").build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "introskip HTTP ${resp.code}")
                    // This return exits refreshFromR2 itself, not just the lambda, because use and
                    // runCatching are inline; use still closes the response first.
                    return false
                }
                resp.body?.string()
            }
        }.getOrNull()
        if (body.isNullOrBlank()) {
            return false
        }

        val parsed = runCatching { parse(body) }.getOrNull() ?: run {
            Log.w(TAG, "introskip schema violation — refusing to cache")
            return false
        }
        // On a cold start this loads the disk cache, so a fetch is compared against the cached
        // version rather than zero.
        val prev = current(ctx)
        // Refuse manifests older than the current snapshot.
        if (parsed.version < prev.version) {
            return false
        }
        // The raw body is cached and re-parsed on the next cold start, so disk and memory hold the
        // same content.
        writeDiskCache(ctx, body)
        memo = parsed
        val episodes = parsed.series.values.sumOf { season -> season.values.sumOf { it.size } }
        Log.i(TAG, "introskip refreshed v${parsed.version} (series=${parsed.series.size} episodes=$episodes)")
        return true
    }

    // ------------------------------------------------------------------
    // Internal parse / cache helpers
    // ------------------------------------------------------------------

    private fun parse(json: String): Snapshot {
        val root = JSONObject(json)
        val series = root.optJSONObject("series")
        val parsedSeries: MutableMap<String, Map<String, Map<String, Marker>>> = mutableMapOf()
        if (series != null) {
            for (seriesId in series.keys()) {
                val seasons = series.optJSONObject(seriesId) ?: continue
                val seasonMap: MutableMap<String, Map<String, Marker>> = mutableMapOf()
                for (seasonKey in seasons.keys()) {
                    val episodes = seasons.optJSONObject(seasonKey) ?: continue
                    val episodeMap: MutableMap<String, Marker> = mutableMapOf()
                    for (episodeKey in episodes.keys()) {
                        val obj = episodes.optJSONObject(episodeKey) ?: continue
                        val marker = Marker(
                            introStartMs = secToMs(obj.optDouble("introStart", -1.0)),
                            introEndMs = secToMs(obj.optDouble("introEnd", -1.0)),
                            creditsStartMs = secToMs(obj.optDouble("creditsStart", -1.0)),
                            source = obj.optString("source", "auto"),
                            confidence = obj.optDouble("confidence", 0.0),
                        )
                        // Markers with neither intro nor credits are dropped.
                        if (marker.hasIntro || marker.hasCredits) {
                            episodeMap[episodeKey] = marker
                        }
                    }
                    // Empty episode and season maps are dropped, so any season found by a lookup
                    // holds at least one marker.
                    if (episodeMap.isNotEmpty()) seasonMap[seasonKey] = episodeMap
                }
                if (seasonMap.isNotEmpty()) parsedSeries[seriesId] = seasonMap
            }
        }
        // fetchedAtMs is the parse time, so a snapshot loaded from disk carries its load time.
        return Snapshot(
            version = root.optLong("version", 0L),
            series = parsedSeries,
            fetchedAtMs = System.currentTimeMillis(),
        )
    }

    /** Manifest times are in seconds; converted to ms here, negative values become -1. */
    private fun secToMs(sec: Double): Long = if (sec < 0) -1L else (sec * 1000).toLong()

    private fun readDiskCache(ctx: Context): String? {
        val f = File(ctx.filesDir, CACHE_FILE)
        if (!f.exists()) return null
        return runCatching { f.readText() }.getOrNull()
    }

    private fun writeDiskCache(ctx: Context, body: String) {
        runCatching {
            // Writing to a temp file and renaming means a reader never sees a half-written cache;
            // any failure is swallowed and the old file stays.
            val tmp = File(ctx.filesDir, "$CACHE_FILE.tmp")
            tmp.writeText(body)
            tmp.renameTo(File(ctx.filesDir, CACHE_FILE))
        }
    }
}
