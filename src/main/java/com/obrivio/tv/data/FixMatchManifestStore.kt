package com.obrivio.tv.data

import android.content.Context
import android.util.Log

import com.obrivio.tv.ui.premium.vod.PremiumVodEnrichment

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Version-gated store for the FIX-MATCH override table (manifests/fixmatch.json).
 *
 * The override maps a catalog item id to a correct TMDB id. A fetched
 * manifest is only cached and applied when it parses; on any failure the
 * last-good snapshot keeps working.
 */
object FixMatchManifestStore {

    private const val CACHE_FILE = "fixmatch_manifest_cache.json"
    private const val MANIFEST_URL =
        "https://manifest-proxy.example/hudsontv-admin/manifests/fixmatch.json"
    private const val TAG = "FixMatchStore"

    data class Snapshot(
        val version: Long,
        val movies: Map<String, Int>,
        val series: Map<String, Int>,
        val fetchedAtMs: Long,
    ) { val isEmpty get() = movies.isEmpty() && series.isEmpty() }

    @Volatile
    private var memo: Snapshot? = null

    private val http by lazy {
        OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS).build()
    }

    /** Current snapshot: in-memory → disk cache (no network). */
    fun current(ctx: Context): Snapshot {
        // Once set, the in-memory snapshot is returned without touching disk. It changes only when
        // a refresh succeeds.
        memo?.let { return it }
        // A cache file that fails to parse is treated the same as a missing one.
        val disk = readDiskCache(ctx)?.let { runCatching { parse(it) }.getOrNull() }
        if (disk != null) { memo = disk; return disk }
        // The empty version-0 snapshot is memoized, so an empty or missing cache is not re-read on
        // every lookup.
        return Snapshot(0L, emptyMap(), emptyMap(), 0L).also { memo = it }
    }

    /** The verified TMDB id for a MOVIE catalog id, or null = no override. */
    fun movieOverride(ctx: Context, catalogId: String): Int? = current(ctx).movies[catalogId]?.takeIf { it > 0 }

    /** The verified TMDB id for a SERIES catalog id, or null = no override. */
    fun seriesOverride(ctx: Context, catalogId: String): Int? = current(ctx).series[catalogId]?.takeIf { it > 0 }

    /**
     * Fetches and caches the manifest. Invalidation-sweeps changed ids so
     * art re-resolves with the corrected tmdbId. Returns the new snapshot,
     * the current one when the fetched version is older, or null on failure.
     */
    fun refreshFromR2(ctx: Context): Snapshot? {
        // A non-2xx status returns null from the whole refresh. A network exception or a blank
        // body also returns null.
        val body: String = runCatching {
            http.newCall(
                Request.Builder().url(MANIFEST_URL)
                    .header("Accept", "application/json").build(),
            ).execute().use { if (!it.isSuccessful) { Log.w(TAG, "fixmatch HTTP ${it.code}"); return null }; it.body?.string() }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
        // A manifest that fails to parse is never cached.
        val parsed: Snapshot? = runCatching { parse(body) }.getOrNull()
        if (parsed == null) { Log.w(TAG, "fixmatch schema violation — refusing to cache"); return null }
        val prev = current(ctx)
        // Only a strictly older version is rejected. An equal version replaces the snapshot, so v5
        // over v5 is applied, while v4 over v5 returns the v5 snapshot and caches nothing.
        if (parsed.version < prev.version) return prev

        // The raw body is cached, so fetchedAtMs is stamped again each time the cache is loaded
        // after a restart.
        writeDiskCache(ctx, body)
        memo = parsed
        // Re-resolve art for any id whose mapping changed (incl. removals).
        // A failed sweep does not fail the refresh.
        runCatching { invalidateChanged(ctx, prev.movies, parsed.movies, tv = false) }
        runCatching { invalidateChanged(ctx, prev.series, parsed.series, tv = true) }
        Log.i(TAG, "fixmatch refreshed v${parsed.version} (movies=${parsed.movies.size} series=${parsed.series.size})")
        return parsed
    }

    /** Invalidate enrichment cache for ids whose tmdbId mapping changed (added/removed/retargeted). */
    private fun invalidateChanged(
        ctx: Context,
        old: Map<String, Int>,
        new: Map<String, Int>,
        tv: Boolean,
    ) {
        (old.keys + new.keys).filter { old[it] != new[it] }.forEach {
            // Every key in either map is checked. For example, old {a:1,b:2} and new {b:3,c:4}
            // invalidates a, b and c. One failed invalidation does not stop the rest.
            runCatching { PremiumVodEnrichment.invalidate(ctx, it, tv) }
        }
    }

    private fun parse(json: String): Snapshot {
        // Malformed JSON throws here, and every caller catches it. A missing "version" becomes 0.
        val o = JSONObject(json)
        return Snapshot(
            version = o.optLong("version", 0L),
            movies = parseMapOf(o, "movies"),
            series = parseMapOf(o, "series"),
            fetchedAtMs = System.currentTimeMillis(),
        )
    }

    private fun parseMapOf(o: JSONObject, key: String): Map<String, Int> {
        val obj = o.optJSONObject(key) ?: return emptyMap()
        val out = HashMap<String, Int>(obj.length())
        val it = obj.keys()
        while (it.hasNext()) {
            val k = it.next()
            // Non-numeric values read as 0 and are dropped by the filter below.
            val v = obj.optInt(k, 0)
            // Keep only non-blank catalog ids with a positive tmdbId.
            if (k.isNotBlank() && v > 0) out[k] = v
        }
        return out
    }

    private fun readDiskCache(ctx: Context): String? =
        File(ctx.filesDir, CACHE_FILE).takeIf { it.exists() }
            ?.let { runCatching { it.readText() }.getOrNull() }

    private fun writeDiskCache(ctx: Context, body: String) {
        runCatching {
            // Writing to a temp file and then renaming means an interrupted write never truncates
            // the existing cache. Any I/O failure is swallowed.
            val tmp = File(ctx.filesDir, "$CACHE_FILE.tmp")
            tmp.writeText(body)
            tmp.renameTo(File(ctx.filesDir, CACHE_FILE))
        }
    }
}
