package com.obrivio.tv.ui

import android.content.Context
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Local short-video cache for the home-screen banner.
 *
 * Pipeline:
 *  1. On `prewarm(ctx)`, iterate the manifest's trailer items in parallel, at most
 *     [PARALLEL] at a time.
 *  2. For each trailer: `TrailerWorkerClient.resolve(tmdbId, type)` returns a Resolved
 *     (or null when no trailer is available).
 *  3. The first [PREFETCH_HEAD_BYTES] of each resolved URL are written into a disk-backed
 *     `SimpleCache` with a `LeastRecentlyUsedCacheEvictor` (250 MB, 32 MB on low-RAM devices).
 *  4. `mediaSourceFor(tmdbId)` exposes a `ProgressiveMediaSource` reading through that cache
 *     (null if pre-warm produced nothing for that id).
 *
 * SimpleCache must be a singleton — two SimpleCache instances pointing at the same
 * directory throw IllegalStateException. The object's lazy init guarantees that.
 */
object FeaturedTrailerStore {

    private const val TAG = "FeaturedTrailerStore"
    /**
     * 250 × 1024 × 1024 = 262,144,000 bytes.
     */
    private const val CACHE_MAX_BYTES = 250L * 1024 * 1024
    // Low-RAM devices get a smaller trailer cache.
    private const val LOWRAM_CACHE_MAX_BYTES = 32L * 1024 * 1024
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes. The log lines divide back to print "5".
     */
    private const val PREFETCH_HEAD_BYTES = 5L * 1024 * 1024 // first 5 MB of every resolved trailer
    private const val CACHE_DIR_NAME = "featured_trailers"
    private const val PARALLEL = 3

    private var simpleCache: SimpleCache? = null
    private val cacheLock = Any()

    private val storeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Caps parallel resolve and head-cache work during pre-warm. */
    private val concurrency = Semaphore(PARALLEL)

    /** Incremented by every pre-warm run; only the latest run may publish its result. */
    private val prewarmGen = java.util.concurrent.atomic.AtomicInteger()

    /** Resolved trailer URLs, populated by prewarm and registerResolved. */
    @Volatile
    private var resolved: Map<String, TrailerWorkerClient.Resolved> = emptyMap()

    /** Trailer ids whose banner preview is currently playing. */
    private val pinnedPlaying = mutableSetOf<String>()

    /**
     * Probe whether this device is low-RAM (under 1.3 GB total memory).
     * The banner pre-warm + trailer cache are skipped on these devices.
     * Returns false if the memory info can't be read.
     */
    private fun isLowRam(ctx: Context): Boolean = runCatching {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val mem = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(mem)
        // The threshold is 1,300,000,000 bytes in decimal, about 1.21 GiB.
        mem.totalMem < 1_300_000_000L
    }.getOrDefault(false)

    /** Singleton SimpleCache for trailer mp4s. Lazily initialised on first use.
     *  Pure read every call after first init. */
    fun cache(ctx: Context): SimpleCache = simpleCache ?: synchronized(cacheLock) {
        // The second check inside the lock makes sure two threads racing past the first check
        // still create only one SimpleCache for the directory.
        simpleCache ?: run {
            val dir = File(ctx.applicationContext.cacheDir, CACHE_DIR_NAME).apply { mkdirs() }
            // The cap is chosen once, when the cache is first created; later calls reuse that
            // instance whatever the device state.
            val cap = if (isLowRam(ctx)) LOWRAM_CACHE_MAX_BYTES else CACHE_MAX_BYTES
            val evictor = LeastRecentlyUsedCacheEvictor(cap)
            val db = StandaloneDatabaseProvider(ctx.applicationContext)
            SimpleCache(dir, evictor, db).also { simpleCache = it }
        }
    }

    /** Resolved trailer for a tmdbId (or null if pre-warm hasn't finished / failed). */
    fun urlFor(tmdbId: String): TrailerWorkerClient.Resolved? = resolved[tmdbId]

    /**
     * Register a playable URL under a key so that mediaSourceFor(key) reads it through
     * the disk cache just like pre-warmed entries. Blank keys or URLs are ignored.
     */
    @Synchronized
    fun registerResolved(tmdbId: String, mp4Url: String, ytKey: String? = null) {
        if (tmdbId.isBlank() || mp4Url.isBlank()) return
        val entry = TrailerWorkerClient.Resolved(mp4Url, null, null, ytKey)
        // A new map is built and the reference swapped, so readers of the volatile field see
        // either the old or the new map, never a half-updated one. The method lock keeps two
        // concurrent registrations from losing each other's entry.
        resolved = resolved + (tmdbId to entry)
    }

    /** Catalog entries are prefixed with "xt:" to avoid collision with real TMDB IDs. */
    private const val CATALOG_PREFIX = "xt:"

    /**
     * Register a catalog trailer (from Xtream API) so it routes through the shared
     * player/cache path.
     */
    fun registerResolvedForCatalog(xtreamId: String, mp4Url: String, ytKey: String? = null) {
        if (xtreamId.isBlank()) return
        // The prefix keeps catalog ids in their own key space, so catalog id "123" becomes
        // "xt:123" and has cache key "trailer:xt:123".
        registerResolved("$CATALOG_PREFIX$xtreamId", mp4Url, ytKey)
    }

    /**
     * MediaSource for a catalog trailer — same cache pipeline as pre-warmed items.
     * Returns null if not registered.
     */
    fun mediaSourceForCatalog(ctx: Context, xtreamId: String): ProgressiveMediaSource? {
        if (xtreamId.isBlank()) return null
        return mediaSourceFor(ctx, "$CATALOG_PREFIX$xtreamId")
    }

    /** Mark this tmdbId as "currently playing". */
    fun pinPlaying(tmdbId: String) {
        // This is a set, so pinning the same id twice and then unpinning once leaves it unpinned.
        synchronized(pinnedPlaying) { pinnedPlaying.add(tmdbId) }
    }

    fun unpinPlaying(tmdbId: String) {
        synchronized(pinnedPlaying) { pinnedPlaying.remove(tmdbId) }
    }

    /** Build a CacheDataSource.Factory pointing at the singleton cache + Default HTTP source. */
    fun cacheDataSourceFactory(ctx: Context): CacheDataSource.Factory {
        // Connections time out after 8 s and reads after 15 s. These values are repeated in
        // prefetchHead and preBufferUrl.
        val upstream = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(15_000)
        return CacheDataSource.Factory()
            .setCache(cache(ctx))
            .setUpstreamDataSourceFactory(upstream)
            // Fall back to upstream instead of failing when reading the cache errors.
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** Fire-and-forget pre-warm on the store's IO scope. */
    fun prewarm(ctx: Context) {
        // With a SupervisorJob, a failed pre-warm does not cancel the scope, so later calls can
        // still launch.
        storeScope.launch { prewarmSuspend(ctx) }
    }

    /** Suspending pre-warm that returns once resolution and head-caching are done. */
    suspend fun prewarmSuspend(ctx: Context) {
        val gen = prewarmGen.incrementAndGet()
        // Low-RAM devices: skip the trailer pre-warm and wipe the on-disk trailer cache
        // if the SimpleCache hasn't been opened yet. The banner is backdrop-only there.
        if (isLowRam(ctx)) {
            synchronized(this) { resolved = resolved.filterKeys { it.startsWith(CATALOG_PREFIX) } }
            // Once a SimpleCache instance exists it owns the directory, so files are deleted only
            // before the cache has been opened in this process.
            if (simpleCache == null) {
                runCatching {
                    java.io.File(ctx.applicationContext.cacheDir, CACHE_DIR_NAME).deleteRecursively()
                }
            }
            Log.i(TAG, "low-RAM device — skipping featured-trailer pre-warm + cleared trailer cache (banner is backdrop-only)")
            return
        }
        val manifest = FeaturedManifestStore.current(ctx)
        val trailers = manifest.items.filter { it.isTrailer }
        if (trailers.isEmpty()) {
            synchronized(this) { resolved = resolved.filterKeys { it.startsWith(CATALOG_PREFIX) } }
            Log.i(TAG, "no trailer items in manifest — skipping pre-warm (${manifest.items.size} total items, all backdrop)")
            return
        }
        Log.i(TAG, "pre-warming ${trailers.size} trailers (parallel=$PARALLEL) [+ ${manifest.items.size - trailers.size} backdrop items]")

        // Resolve TrailerInfo in parallel (capped at PARALLEL).
        val infos: List<Pair<String, TrailerWorkerClient.Resolved?>> = withContext(Dispatchers.IO) {
            trailers.map { item ->
                async {
                    concurrency.withPermit {
                        val r = TrailerWorkerClient.resolve(item.tmdbId, item.type)
                        if (r == null) Log.i(TAG, "no trailer for tmdbId=${item.tmdbId} (${item.title})")
                        item.tmdbId to r
                    }
                }
            }.awaitAll()
        }
        // Items whose resolve returned null are dropped, so urlFor and mediaSourceFor return null
        // for them.
        val resolvedMap = infos.mapNotNull { (id, r) -> if (r != null) id to r else null }.toMap()
        synchronized(this) {
            if (gen != prewarmGen.get()) return
            resolved = resolved.filterKeys { it.startsWith(CATALOG_PREFIX) } + resolvedMap
        }
        // The denominator counts all manifest items, backdrops included, so 3 trailers out of 10
        // items logs "3/10".
        Log.i(TAG, "resolved ${resolvedMap.size}/${manifest.items.size} trailer URLs")

        // Phase 2: head-cache each resolved trailer (first 5 MB) in parallel, so the
        // player's cache lookup already finds the head bytes when the entry is shown.
        // The rest loads on demand as playback continues.
        withContext(Dispatchers.IO) {
            resolvedMap.map { (tmdbId, r) ->
                async {
                    // This shares the same three permits as the resolve phase, so network work
                    // stays capped at three across both phases.
                    concurrency.withPermit {
                        prefetchHead(ctx, tmdbId, r.playUrl)
                    }
                }
            }.awaitAll()
        }
        Log.i(TAG, "pre-warm complete: ${resolvedMap.size} trailers cached")
    }

    /**
     * Pull the first [PREFETCH_HEAD_BYTES] of [url] into the SimpleCache so the banner
     * has a hot buffer for the very first frames. Runs on Dispatchers.IO
     * via the caller's `withContext`. Safe to call multiple times — CacheWriter skips
     * ranges that are already cached.
     */
    private fun prefetchHead(ctx: Context, tmdbId: String, url: String) {
        try {
            val c = cache(ctx)
            // This key must match the custom cache key set in mediaItemFor, or playback reads from
            // a different cache entry and the prefetched head is never used.
            val cacheKey = "trailer:$tmdbId"
            val dataSpec = DataSpec.Builder()
                .setUri(url)
                .setPosition(0L)
                .setLength(PREFETCH_HEAD_BYTES)
                .setKey(cacheKey)
                .build()
            val upstream = DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(8_000)
                .setReadTimeoutMs(15_000)
            val writer = CacheWriter(
                CacheDataSource(c, upstream.createDataSource()),
                dataSpec,
                /* temporaryBuffer = */ null,
                /* progressListener = */ null,
            )
            // This blocks until the range is written or fails, holding a semaphore permit the
            // whole time.
            writer.cache()
            Log.i(TAG, "head cached: tmdbId=$tmdbId (${PREFETCH_HEAD_BYTES / (1024 * 1024)} MB)")
        } catch (e: Throwable) {
            // Non-fatal: the player's normal cache path will fill the bytes on demand.
            Log.w(TAG, "head-cache failed tmdbId=$tmdbId: ${e.message}")
        }
    }

    /**
     * Pre-buffer 5 MB of an arbitrary URL into the SimpleCache (no tmdbId needed).
     * Use this when you have a raw mp4 URL that is NOT keyed to a TMDB id.
     * Safe to call multiple times.
     */
    fun preBufferUrl(ctx: Context, url: String) {
        if (url.isBlank()) return
        try {
            val c = cache(ctx)
            // No key is set, so the cache entry is keyed by the URL itself. That matches
            // mediaSourceForUrl, which also sets no custom key.
            val dataSpec = DataSpec.Builder()
                .setUri(url)
                .setPosition(0L)
                .setLength(PREFETCH_HEAD_BYTES)
                .build()
            val upstream = DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(8_000)
                .setReadTimeoutMs(15_000)
            val writer = CacheWriter(
                CacheDataSource(c, upstream.createDataSource()),
                dataSpec,
                null,
                null,
            )
            writer.cache()
            Log.i(TAG, "preBufferUrl: cached head (${PREFETCH_HEAD_BYTES / (1024 * 1024)} MB)")
        } catch (e: Throwable) {
            Log.w(TAG, "preBufferUrl failed: ${e.message}")
        }
    }

    /**
     * Build a [MediaItem] for a resolved trailer.
     * Returns null when the trailer hasn't been pre-warmed or registered.
     */
    fun mediaItemFor(tmdbId: String): MediaItem? {
        val r = resolved[tmdbId] ?: return null
        // A stable cache key keeps cached bytes usable even if the URL changes.
        return MediaItem.Builder()
            .setUri(r.playUrl)
            .setCustomCacheKey("trailer:$tmdbId")
            .build()
    }

    /**
     * Build a [ProgressiveMediaSource] tied to the SimpleCache for the given tmdbId.
     * Returns null if not pre-warmed.
     */
    fun mediaSourceFor(ctx: Context, tmdbId: String): ProgressiveMediaSource? {
        val item = mediaItemFor(tmdbId) ?: return null
        // A new factory is built on each call, but every factory writes to the same singleton
        // cache.
        return ProgressiveMediaSource.Factory(cacheDataSourceFactory(ctx))
            .createMediaSource(item)
    }

    /**
     * Build a [ProgressiveMediaSource] directly from a raw MP4 URL (no tmdbId needed).
     * The cache key is the URL itself.
     */
    fun mediaSourceForUrl(ctx: Context, url: String): ProgressiveMediaSource? {
        if (url.isBlank()) return null
        // Without a custom cache key the URL is the key, so only bytes from preBufferUrl with the
        // identical URL string are reused.
        val item = MediaItem.fromUri(url)
        return ProgressiveMediaSource.Factory(cacheDataSourceFactory(ctx)).createMediaSource(item)
    }

    /** Re-prewarm after a manifest change. */
    fun onManifestChanged(ctx: Context) {
        Log.i(TAG, "manifest changed → re-prewarm")
        // Each call launches a separate job without cancelling one already running.
        prewarm(ctx)
    }
}
