package com.obrivio.tv.ui

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Featured-in-Rotation MANIFEST store.
 *
 * Schema:
 *     {
 *       "version":   <long>,
 *       "updatedAt": "<ISO-8601>",
 *       "items":     [
 *         // TWO ad kinds:
 *         //   trailer  — reference to a TMDB movie or tv title
 *         //   backdrop — static image from a public http(s) URL
 *         // Both can be mixed freely in the same rotation list.
 *         {"kind":"trailer",  "tmdbId":"12345", "type":"movie"|"tv",
 *          "title":"<display name>", "year":"<release year>",
 *          "posterPath":"/<seg>"?, "backdropPath":"/<seg>"? },
 *         {"kind":"backdrop", "imageUrl":"https://...",
 *          "title":"<display name>", "durationSec":8 }
 *       ],
 *       "playMode":    "sequential",        // or "random"
 *       "maxPerCycle": 3
 *     }
 *
 * The manifest is fetched without authentication, the last-good payload is
 * cached on disk in {filesDir}/featured_ww_manifest_cache.json, and [current]
 * exposes the in-memory snapshot.
 *
 * FAIL-OPEN CONTRACT
 * ------------------
 *   • No usable cached payload → [current] returns an empty snapshot
 *     (version 0, no items).
 *   • Cached payload present → [current] returns those items immediately.
 *     Network refresh is opportunistic (call [refreshFromR2] off-thread).
 *   • A manifest that fails to parse is not cached; items missing their
 *     required fields are dropped.
 */
object FeaturedManifestStore {

    private const val TAG = "FeaturedWWStore"
    private const val MANIFEST_URL =
        "https://media-proxy.example/admin/manifests/featured-ww.json"
    private const val CACHE_FILE = "featured_ww_manifest_cache.json"

    /** TMDB image CDN base for poster/backdrop URLs. */
    const val TMDB_IMAGE_BASE = "https://image.tmdb.org/t/p"

    /** One entry of the manifest. [kind] distinguishes trailer vs static backdrop. */
    data class Item(
        val kind: String = "trailer",          // "trailer" | "backdrop"
        val title: String = "",
        // Trailer-only fields
        val tmdbId: String = "",
        val type: String = "movie",            // "movie" | "tv"
        val year: String = "",
        val posterPath: String? = null,
        val backdropPath: String? = null,
        // Backdrop-only fields
        val imageUrl: String? = null,          // full http(s) URL
        val durationSec: Int = 8,              // dwell when shown as a still
    ) {
        val isTrailer: Boolean get() = kind == "trailer"
        val isBackdrop: Boolean get() = kind == "backdrop"

        fun backdropUrl(size: String = "w780"): String? {
            val p = backdropPath?.takeIf { it.isNotBlank() } ?: return null
            // The path is appended straight after the size, so it needs its leading slash:
            // "/abc.jpg" gives ".../t/p/w780/abc.jpg".
            return "$TMDB_IMAGE_BASE/$size$p"
        }
        fun posterUrl(size: String = "w342"): String? {
            val p = posterPath?.takeIf { it.isNotBlank() } ?: return null
            return "$TMDB_IMAGE_BASE/$size$p"
        }
    }

    /**
     * Snapshot exposed to render-time callers.
     *
     * PLAY MODES
     * ----------
     *   • "sequential" (default) — [items] in the order authored.
     *   • "random"               — reported through [isShuffle].
     */
    data class Snapshot(
        val version: Long,
        val updatedAt: String,
        val items: List<Item>,
        val fetchedAtMs: Long,
        val playMode: String = PLAY_MODE_SEQUENTIAL,
        val maxPerCycle: Int = 0,
    ) {
        val isEmpty: Boolean get() = items.isEmpty()
        val isShuffle: Boolean get() = playMode == PLAY_MODE_RANDOM
    }

    const val PLAY_MODE_SEQUENTIAL = "sequential"
    const val PLAY_MODE_RANDOM     = "random"

    const val KIND_TRAILER  = "trailer"
    const val KIND_BACKDROP = "backdrop"

    /**
     * Volatile so a snapshot set by a background refresh is seen by render-time readers.
     */
    @Volatile private var memo: Snapshot? = null

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Read the snapshot from disk cache on first call. Always synchronous +
     * cheap (no network). Returns [Snapshot] with version=0 + items=[] when
     * no usable manifest has been cached.
     */
    fun current(ctx: Context): Snapshot {
        memo?.let { return it }
        // A corrupt cache file gives the same empty snapshot as a missing one.
        val cached = readDiskCache(ctx)?.let { runCatching { parse(it) }.getOrNull() }
        val snap = cached ?: Snapshot(0L, "", emptyList(), 0L)
        // The empty fallback is memoized too, so later disk contents show up only through
        // refreshFromR2 or after invalidate.
        memo = snap
        return snap
    }

    /**
     * Fetch a fresh manifest. Call from a background thread. Returns the new
     * snapshot, or null when nothing usable was fetched.
     */
    fun refreshFromR2(ctx: Context): Snapshot? {
        val body = runCatching {
            val req = Request.Builder()
                .url(MANIFEST_URL)
                .header("Accept", "application/json")
                .build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) {
                    Log.w(TAG, "manifest fetch HTTP ${r.code}")
                    null
                } else {
                    r.body?.string()
                }
            }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: run {
            // A non-2xx reply, an exception or a blank body all end here, leaving memo and the
            // disk cache untouched.
            Log.i(TAG, "no manifest body — keeping prior cache")
            return null
        }
        // Only a body that isn't a JSON object throws here. A manifest with no valid items still
        // parses and is cached, replacing earlier items with an empty list.
        val snap = runCatching { parse(body) }.getOrNull() ?: run {
            Log.w(TAG, "manifest schema violation — refusing to cache")
            return null
        }
        // The disk copy is written before memo is set, and a failed write is only logged, so memo
        // can run ahead of the disk until the next good write.
        writeDiskCache(ctx, body)
        memo = snap
        Log.i(TAG, "manifest refreshed: v${snap.version} (${snap.items.size} items)")
        return snap
    }

    /**
     * The next current() call reads the disk cache again.
     */
    fun invalidate() { memo = null }

    /** Parse the manifest body. Allow per-item corruption — bad items are dropped. */
    private fun parse(json: String): Snapshot {
        val root = JSONObject(json)
        val version = root.optLong("version", 0L)
        val updatedAt = root.optString("updatedAt", "")
        // Any non-blank mode is kept as written, but only an exact "random" turns on isShuffle.
        val playMode = root.optString("playMode", PLAY_MODE_SEQUENTIAL).trim()
            .ifBlank { PLAY_MODE_SEQUENTIAL }
        // A negative maxPerCycle becomes 0.
        val maxPerCycle = root.optInt("maxPerCycle", 0).coerceAtLeast(0)
        val arr = root.optJSONArray("items")
        val items = mutableListOf<Item>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // A missing, blank or unknown kind falls through to the trailer branch and must
                // then carry a tmdbId.
                val kind = o.optString("kind", KIND_TRAILER).trim().ifBlank { KIND_TRAILER }
                if (kind == KIND_BACKDROP) {
                    val url = o.optString("imageUrl").trim()
                    if (!url.startsWith("http", ignoreCase = true)) continue
                    // Out-of-range durations are clamped, not rejected: 1 becomes 3, 120 becomes
                    // 60, and a missing value gives 8.
                    val durationSec = o.optInt("durationSec", 8).coerceIn(3, 60)
                    items += Item(
                        kind = KIND_BACKDROP,
                        title = o.optString("title", "").trim(),
                        imageUrl = url,
                        durationSec = durationSec,
                    )
                    continue
                }
                val tmdbId = o.optString("tmdbId").trim()
                if (tmdbId.isBlank()) continue
                val type = o.optString("type", "movie").trim().ifBlank { "movie" }
                // Any type other than exactly "tv" becomes "movie", so "TV" is stored as "movie".
                val safeType = if (type == "tv") "tv" else "movie"
                items += Item(
                    kind = KIND_TRAILER,
                    tmdbId = tmdbId,
                    type = safeType,
                    title = o.optString("title", "").trim(),
                    year = o.optString("year", "").trim(),
                    posterPath = o.optString("posterPath", "").trim().ifBlank { null },
                    backdropPath = o.optString("backdropPath", "").trim().ifBlank { null },
                )
            }
        }
        return Snapshot(
            version = version,
            updatedAt = updatedAt,
            items = items,
            fetchedAtMs = System.currentTimeMillis(),
            playMode = playMode,
            maxPerCycle = maxPerCycle,
        )
    }

    private fun readDiskCache(ctx: Context): String? {
        val f = File(ctx.filesDir, CACHE_FILE)
        if (!f.exists()) return null
        return runCatching { f.readText() }.getOrNull()
    }

    private fun writeDiskCache(ctx: Context, body: String) {
        runCatching {
            // Writing to a temp file and then renaming it means a write cut off partway leaves the
            // prior cache file in place.
            val tmp = File(ctx.filesDir, "$CACHE_FILE.tmp")
            tmp.writeText(body)
            val dst = File(ctx.filesDir, CACHE_FILE)
            tmp.renameTo(dst)
        }.onFailure {
            Log.w(TAG, "cache write failed", it)
        }
    }
}
