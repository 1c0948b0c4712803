/*
 * Fills the remote catalog store with live channels, movies and series. It first uses the disk
 * snapshots, then goes to the network when a snapshot is missing, empty or expired. start runs one
 * delayed startup pass on a shared IO scope: it publishes any non-empty cached data, then runs the
 * live, movie and series warm steps one after another, logging each failure. Each warm step
 * fetches categories and items, trims and filters them, and writes the result to both
 * RemoteCatalogStore and ContentDiskCache. The refresh methods first write zero to stored cache
 * timestamps, then run the same warm steps.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.MergedLiveLoader
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Remote warmup:
 *  1) Serve the cached catalog from disk.
 *  2) In background, refresh caches only when stale.
 *
 * LIVE uses MergedLiveLoader to combine the enabled providers.
 */
object RemoteWarmupManager {

    private const val TAG = "RemoteWarmupManager"

    /**
     * Set by the first start call, so later calls return at once and the startup pass is launched
     * only once per process. The refresh methods never check it.
     */
    @Volatile private var started = false
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so later start or refresh
     * launches still run. Dispatchers.IO carries the disk and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start(context: Context) {
        if (started) return
        started = true

        // The coroutines keep only the application context, so a short-lived caller such as an
        // activity is not held by the background work.
        val appCtx = context.applicationContext

        scope.launch {
            // Short delay before touching the cache.
            delay(400)

            // 1) Serve from disk (if present)
            serveFromCacheIfAvailable(appCtx)

            // 2) Refresh only when stale (background)
            delay(250)

            // These steps run in sequence inside one coroutine. Because each is wrapped in
            // runCatching, a live failure is logged and movies and series still warm.
            runCatching { warmLive(appCtx) }.onFailure { Log.e(TAG, "warmLive failed", it) }
            runCatching { warmVodMovies(appCtx) }.onFailure { Log.e(TAG, "warmVodMovies failed", it) }
            runCatching { warmSeries(appCtx) }.onFailure { Log.e(TAG, "warmSeries failed", it) }
        }
    }

    /**
     * Publishes each non-empty snapshot to the store even when it is expired; expiry only decides
     * later, in the warm steps, whether to fetch. A null or empty snapshot leaves that section of
     * the store as it was.
     */
    private fun serveFromCacheIfAvailable(ctx: Context) {
        val liveSnap = ContentDiskCache.readLive(ctx)
        if (liveSnap != null && !liveSnap.isEmpty()) {
            RemoteCatalogStore.updateLive(liveSnap.categories, liveSnap.channels)
            Log.i(TAG, "LIVE served from cache cats=${liveSnap.categories.size} channels=${liveSnap.channels.size} expired=${liveSnap.isExpired()}")
        }

        val moviesSnap = ContentDiskCache.readMovies(ctx)
        if (moviesSnap != null && !moviesSnap.isEmpty()) {
            RemoteCatalogStore.updateVodMovies(moviesSnap.categories, moviesSnap.itemsByCategory)
            Log.i(TAG, "MOVIES served from cache cats=${moviesSnap.categories.size} expired=${moviesSnap.isExpired()}")
        }

        val seriesSnap = ContentDiskCache.readSeries(ctx)
        if (seriesSnap != null && !seriesSnap.isEmpty()) {
            RemoteCatalogStore.updateVodSeries(seriesSnap.categories, seriesSnap.itemsByCategory)
            Log.i(TAG, "SERIES served from cache cats=${seriesSnap.categories.size} expired=${seriesSnap.isExpired()}")
        }
    }

    /**
     * Returns null when the base URL, username or password is blank after trimming. Callers then
     * return without throwing, so the warning log is the only trace.
     */
    private fun buildClient(ctx: Context): XtreamClient? {
        val prefs = AppPreferences.get(ctx)
        val baseUrl = prefs.baseUrl.trim()
        val username = prefs.username.trim()
        val password = prefs.password.trim()

        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
            Log.w(TAG, "Skipping warmup: missing Xtream credentials")
            return null
        }
        return XtreamClient(baseUrl, username, password)
    }

    /**
     * Does nothing when a non-empty, unexpired snapshot exists. Otherwise it tries the merged
     * multi-provider load first. The single-client path runs only when that load yields no
     * channels, and its result replaces the live store and disk snapshot just as the merged result
     * does.
     */
    private suspend fun warmLive(ctx: Context) {
        // If cache already fresh, skip network entirely.
        val snap = ContentDiskCache.readLive(ctx)
        if (snap != null && !snap.isEmpty() && !snap.isExpired()) {
            Log.i(TAG, "LIVE cache still fresh — skipping network fetch")
            return
        }

        // Load the merged live catalog.
        val merged = MergedLiveLoader.load(ctx)

        // If merged is empty, fall back to legacy single-source network warmup.
        if (merged.channels.isEmpty()) {
            val client = buildClient(ctx) ?: return

            // Both requests are made before either result is checked. If either fails, the
            // categories error is thrown in preference and the caller's runCatching logs it.
            // Nothing is written in that case, so the previous store contents stay.
            val catsAttempt = client.getLiveCategories()
            val chansAttempt = client.getLiveStreams()

            if (catsAttempt.isFailure || chansAttempt.isFailure) {
                throw catsAttempt.exceptionOrNull()
                    ?: chansAttempt.exceptionOrNull()
                    ?: IllegalStateException("LIVE warmup failed")
            }

            val cats = catsAttempt.getOrThrow()
            val streams = chansAttempt.getOrThrow()

            val remoteCategories = cats.mapNotNull { c ->
                val id = c.id.trim()
                val name = c.name.trim()
                if (id.isBlank() || name.isBlank()) null
                else RemoteCatalogStore.LiveCategory(id = id, title = name)
            }

            // Channels with a blank category id are kept with an empty categoryId, unlike the VOD
            // paths. The id falls back from id to streamId, e.g. id "" and streamId " 345 " gives
            // "345". The stream URL, however, is built from the raw, untrimmed streamId.
            val remoteChannels = streams.mapNotNull { ch ->
                val catId = ch.categoryId.trim()
                val streamId = ch.id.trim().ifBlank { ch.streamId.trim() }
                val name = ch.name.trim()
                if (streamId.isBlank() || name.isBlank()) null
                else {
                    RemoteCatalogStore.LiveChannel(
                        categoryId = catId,
                        id = streamId,
                        title = name,
                        logoUrl = ch.streamIcon.trim().ifBlank { null },
                        streamUrl = buildStreamUrl(ctx, ch.streamId),
                    )
                }
            }

            RemoteCatalogStore.updateLive(remoteCategories, remoteChannels)
            ContentDiskCache.writeLive(ctx, remoteCategories, remoteChannels)

            Log.i(TAG, "LIVE (legacy single-source) fetched+cached: cats=${remoteCategories.size} channels=${remoteChannels.size}")
            return
        }

        // Store merged catalog for remote + write to disk
        RemoteCatalogStore.updateLive(merged.categories, merged.channels)
        ContentDiskCache.writeLive(ctx, merged.categories, merged.channels)

        Log.i(
            TAG,
            "LIVE merged+cached: providers=${ProviderRepository.get(ctx).enabled().size} " +
                "cats=${merged.categories.size} channels=${merged.channels.size} altGroups=${merged.alternatesByChannelId.size}"
        )
    }

    /**
     * Uses the same freshness check and the same rule that either request failing throws with
     * nothing written. There is no merged loader here, and a missing client just returns.
     */
    private suspend fun warmVodMovies(ctx: Context) {
        val snap = ContentDiskCache.readMovies(ctx)
        if (snap != null && !snap.isEmpty() && !snap.isExpired()) {
            Log.i(TAG, "MOVIES cache still fresh — skipping network fetch")
            return
        }

        val client = buildClient(ctx) ?: return

        val catsAttempt = client.getVodCategories()
        val streamsAttempt = client.getVodStreams()

        if (catsAttempt.isFailure || streamsAttempt.isFailure) {
            throw catsAttempt.exceptionOrNull()
                ?: streamsAttempt.exceptionOrNull()
                ?: IllegalStateException("VOD warmup failed")
        }

        val cats = catsAttempt.getOrThrow()
        val items = streamsAttempt.getOrThrow()

        val remoteCategories = cats.mapNotNull { c ->
            val id = c.id.trim()
            val name = c.name.trim()
            if (id.isBlank() || name.isBlank()) null
            else RemoteCatalogStore.VodCategory(id = id, title = name)
        }

        // Items are grouped by trimmed category id, and the group with a blank key is dropped.
        // Items lacking an id or name are removed from their group, so a category can map to an
        // empty list. Optional text fields become null when blank, e.g. coverUrl "  " gives
        // posterUrl null.
        val grouped = items.groupBy { it.categoryId.trim() }
        val remoteItemsByCategory = grouped
            .filterKeys { it.isNotBlank() }
            .mapValues { (_, list) ->
                list.mapNotNull { item ->
                    val id = item.id.trim()
                    val name = item.name.trim()
                    if (id.isBlank() || name.isBlank()) null
                    else RemoteCatalogStore.VodItem(
                        id = id,
                        title = name,
                        posterUrl = item.coverUrl?.trim()?.takeIf { it.isNotBlank() },
                        synopsis = item.synopsis?.trim()?.takeIf { it.isNotBlank() },
                        status = item.status?.trim()?.takeIf { it.isNotBlank() },
                        returnToAirDate = item.returnToAirDate?.trim()?.takeIf { it.isNotBlank() }
                    )
                }
            }

        RemoteCatalogStore.updateVodMovies(remoteCategories, remoteItemsByCategory)
        ContentDiskCache.writeMovies(ctx, remoteCategories, remoteItemsByCategory)

        val total = remoteItemsByCategory.values.sumOf { it.size }
        Log.i(TAG, "MOVIES fetched+cached: cats=${remoteCategories.size} items=$total")
    }

    /**
     * Follows warmVodMovies step for step but uses the series endpoints and writes into the series
     * slots of the store and disk cache.
     */
    private suspend fun warmSeries(ctx: Context) {
        val snap = ContentDiskCache.readSeries(ctx)
        if (snap != null && !snap.isEmpty() && !snap.isExpired()) {
            Log.i(TAG, "SERIES cache still fresh — skipping network fetch")
            return
        }

        val client = buildClient(ctx) ?: return

        val catsAttempt = client.getSeriesCategories()
        val itemsAttempt = client.getSeries()

        if (catsAttempt.isFailure || itemsAttempt.isFailure) {
            throw catsAttempt.exceptionOrNull()
                ?: itemsAttempt.exceptionOrNull()
                ?: IllegalStateException("SERIES warmup failed")
        }

        val cats = catsAttempt.getOrThrow()
        val items = itemsAttempt.getOrThrow()

        val remoteCategories = cats.mapNotNull { c ->
            val id = c.id.trim()
            val name = c.name.trim()
            if (id.isBlank() || name.isBlank()) null
            else RemoteCatalogStore.VodCategory(id = id, title = name)
        }

        val grouped = items.groupBy { it.categoryId.trim() }
        val remoteItemsByCategory = grouped
            .filterKeys { it.isNotBlank() }
            .mapValues { (_, list) ->
                list.mapNotNull { item ->
                    val id = item.id.trim()
                    val name = item.name.trim()
                    if (id.isBlank() || name.isBlank()) null
                    else RemoteCatalogStore.VodItem(
                        id = id,
                        title = name,
                        posterUrl = item.coverUrl?.trim()?.takeIf { it.isNotBlank() },
                        synopsis = item.synopsis?.trim()?.takeIf { it.isNotBlank() },
                        status = item.status?.trim()?.takeIf { it.isNotBlank() },
                        returnToAirDate = item.returnToAirDate?.trim()?.takeIf { it.isNotBlank() }
                    )
                }
            }

        RemoteCatalogStore.updateVodSeries(remoteCategories, remoteItemsByCategory)
        ContentDiskCache.writeSeries(ctx, remoteCategories, remoteItemsByCategory)

        val totalItems = remoteItemsByCategory.values.sumOf { it.size }
        Log.i(TAG, "SERIES fetched+cached: cats=${remoteCategories.size} items=$totalItems")
    }

    /** Trigger a background refresh right now (invalidates caches so it re-fetches). */
    fun refreshNow(context: Context) {
        val appCtx = context.applicationContext

        // Zeroes all three stored timestamps on the caller's thread before the coroutine is
        // launched. It then warms the sections in the same order as start and logs each failure
        // separately.
        forceExpireCache(appCtx)

        scope.launch {
            runCatching { warmLive(appCtx) }.onFailure { Log.e(TAG, "refresh warmLive failed", it) }
            runCatching { warmVodMovies(appCtx) }.onFailure { Log.e(TAG, "refresh warmVodMovies failed", it) }
            runCatching { warmSeries(appCtx) }.onFailure { Log.e(TAG, "refresh warmSeries failed", it) }
        }
    }

    fun refreshLiveOnly(context: Context) {
        val appCtx = context.applicationContext
        // The expiry write happens inside the coroutine but before warmLive. This keeps the same
        // write-then-warm order as refreshNow without blocking the caller; the movie and series
        // variants below do the same.
        scope.launch {
            forceExpireLive(appCtx)
            runCatching { warmLive(appCtx) }.onFailure { Log.e(TAG, "refresh live-only failed", it) }
        }
    }

    fun refreshVodMoviesOnly(context: Context) {
        val appCtx = context.applicationContext
        scope.launch {
            forceExpireMovies(appCtx)
            runCatching { warmVodMovies(appCtx) }.onFailure { Log.e(TAG, "refresh vod-movies-only failed", it) }
        }
    }

    fun refreshSeriesOnly(context: Context) {
        val appCtx = context.applicationContext
        scope.launch {
            forceExpireSeries(appCtx)
            runCatching { warmSeries(appCtx) }.onFailure { Log.e(TAG, "refresh series-only failed", it) }
        }
    }

    private fun forceExpireCache(ctx: Context) {
        forceExpireLive(ctx)
        forceExpireMovies(ctx)
        forceExpireSeries(ctx)
    }

    private fun forceExpireLive(ctx: Context) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        val prefs = ctx.getSharedPreferences("hudson_content_cache_v1", Context.MODE_PRIVATE)
        prefs.edit().putLong("live_at_ms", 0L).apply()
    }

    private fun forceExpireMovies(ctx: Context) {
        val prefs = ctx.getSharedPreferences("hudson_content_cache_v1", Context.MODE_PRIVATE)
        prefs.edit().putLong("movies_at_ms", 0L).apply()
    }

    private fun forceExpireSeries(ctx: Context) {
        val prefs = ctx.getSharedPreferences("hudson_content_cache_v1", Context.MODE_PRIVATE)
        prefs.edit().putLong("series_at_ms", 0L).apply()
    }

    /**
     * Returns null for blank input and passes through values whose prefix already names a scheme;
     * the http check also matches https. Otherwise it builds a live path, e.g. base "B/", user
     * "u", password "p", raw "345" gives "B/live/u/p/345.ts". If any setting is blank, the raw id
     * is returned unchanged.
     */
    private fun buildStreamUrl(ctx: Context, raw: String): String? {
        if (raw.isBlank()) return null

        if (raw.startsWith("content://", ignoreCase = true) || raw.startsWith("file://", ignoreCase = true) ||
            raw.startsWith("http", ignoreCase = true) || raw.startsWith("rtsp", ignoreCase = true) ||
            raw.startsWith("udp", ignoreCase = true)
        ) return raw

        val prefs = AppPreferences.get(ctx)
        // Unlike buildClient, the base URL only loses trailing slashes here; surrounding spaces
        // are not trimmed.
        val baseUrl = prefs.baseUrl.trimEnd('/')
        val username = prefs.username.trim()
        val password = prefs.password.trim()

        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) return raw
        return "$baseUrl/live/$username/$password/$raw.ts"
    }
}
