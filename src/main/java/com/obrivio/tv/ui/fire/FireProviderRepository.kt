package com.obrivio.tv.ui.fire

import android.content.Context
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.PersonalizedRowsSnapshot
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.data.WatchTrackingStore
import com.obrivio.tv.ui.SeriesNewStore
import com.obrivio.tv.ui.fire.data.FireMediaCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FireProviderRepository(context: Context) {

    private val tag = "FIRE_PROVIDER"
    private val appContext = context.applicationContext
    private val trackStatusPrefs =
        appContext.getSharedPreferences("fire_track_status_cache", Context.MODE_PRIVATE)
    /**
     * Lazy values are created on first use without locking.
     */
    internal val prefs by lazy(LazyThreadSafetyMode.NONE) { AppPreferences.get(appContext) }
    internal val cacheStore by lazy(LazyThreadSafetyMode.NONE) { VodCacheStore(appContext) }
    private val progressStore by lazy(LazyThreadSafetyMode.NONE) { VodProgressStore(appContext) }
    private val watchTrackingStore by lazy(LazyThreadSafetyMode.NONE) { WatchTrackingStore(appContext) }
    internal val mediaCache by lazy(LazyThreadSafetyMode.NONE) { FireMediaCacheManager(appContext) }
    private val seriesNewStore by lazy(LazyThreadSafetyMode.NONE) { SeriesNewStore(appContext) }

    /** Raw catalog items kept in memory to avoid repeated disk I/O. */
    @Volatile private var moviesItemsMemCache: List<VodItem> = emptyList()
    @Volatile private var seriesItemsMemCache: List<VodItem> = emptyList()

    private val browseCategoryCache = mutableMapOf<FireBrowseMode, List<FireBrowseCategory>>()
    private val browseItemsCache = mutableMapOf<String, List<FireContentItem>>()

    // ── Session-level home state cache ──
    // Holds fully-enriched FireHomeState objects for the current app session.
    @Volatile private var moviesRowCache: FireHomeState? = null
    @Volatile private var seriesRowCache: FireHomeState? = null
    @Volatile private var movieSearchCatalogCache: List<FireContentItem>? = null
    @Volatile private var seriesSearchCatalogCache: List<FireContentItem>? = null

    // Lightweight pre-filter of language codes treated as non-English.
    private val NON_ENGLISH_CODES = setOf(
        "FR", "DE", "ES", "IT", "PT", "AR", "TR", "RU", "NL", "PL", "CS",
        "HU", "RO", "EL", "SV", "NO", "DA", "FI", "HE", "JA", "ZH", "KO",
        "HI", "FA", "VI", "UR", "BN", "PA", "TA", "TE", "UK", "SK", "HR",
        "SR", "BG", "LT", "LV", "ET", "SL", "MK",
    )

    fun getSessionHomeState(mode: FireBrowseMode): FireHomeState? {
        val cached = when (mode) {
            FireBrowseMode.MOVIES -> moviesRowCache
            FireBrowseMode.TV -> seriesRowCache
        }
        // A session state built for this mode always wins over the FastRowCache fallback below.
        if (cached != null) return cached

        // Fallback: reconstruct from the fast row cache
        return FastRowCache.getMemCached(mode)
            ?.takeIf { it.size > 5 } // skip if it looks like a tiny/partial snapshot
            ?.let { rows ->
                FireHomeState(
                    mode = mode,
                    providerStatus = FireProviderStatus.ACTIVE,
                    rows = rows,
                    heroFeaturedItem = rows.firstOrNull()?.items?.firstOrNull(),
                )
            }
    }

    /**
     * Returns true only when a fully-built FireHomeState exists in the in-session
     * cache (not from FastRowCache).
     */
    fun hasFullSessionCache(mode: FireBrowseMode): Boolean = when (mode) {
        FireBrowseMode.MOVIES -> moviesRowCache != null
        FireBrowseMode.TV -> seriesRowCache != null
    }

    fun invalidateSessionHomeStates() {
        moviesRowCache = null
        seriesRowCache = null
        homeDashboardCache = null
        // Resetting the timestamp together with the cache keeps isDashboardFresh false until the
        // next full build.
        dashboardBuiltAtMs = 0L
        // The item caches are emptied too, so the next build reads the catalog from the disk
        // cache.
        moviesItemsMemCache = emptyList()
        seriesItemsMemCache = emptyList()
    }

    // ── Unified Home dashboard ────────────────────────────────────────────────

    @Volatile private var homeDashboardCache: FireHomeState? = null
    @Volatile private var dashboardBuiltAtMs = 0L
    /**
     * One hour, which is 60 × 60 × 1000 = 3,600,000 ms.
     */
    private val DASHBOARD_TTL_MS = 60 * 60 * 1000L

    fun getHomeDashboardCache(): FireHomeState? =
        homeDashboardCache ?: PersonalizedRowsSnapshot.getMemCached()

    /**
     * Only the in-memory dashboard counts as fresh. The PersonalizedRowsSnapshot fallback in
     * getHomeDashboardCache never does, so callers rebuild when only the snapshot exists.
     */
    fun isDashboardFresh(ttlMs: Long = DASHBOARD_TTL_MS): Boolean =
        homeDashboardCache != null && (System.currentTimeMillis() - dashboardBuiltAtMs) < ttlMs

    suspend fun buildHomeDashboardState(): FireHomeState = withContext(Dispatchers.IO) {
        val enrichMap = mediaCache.snapshotEnrichment("hero_")

        // Catalog sources: in-memory items first, then the last known disk cache
        val movieItems_raw = moviesItemsMemCache.ifEmpty {
            cacheStore.loadLastKnown("movies")?.items ?: emptyList()
        }
        val seriesItems_raw = seriesItemsMemCache.ifEmpty {
            cacheStore.loadLastKnown("series")?.items ?: emptyList()
        }

        // If catalog failed to load, try EnrichedRowsStore fallback
        val moviesFallbackRows = if (movieItems_raw.isEmpty()) {
            EnrichedRowsStore(appContext).loadLastKnown(FireBrowseMode.MOVIES)
        } else null
        val seriesFallbackRows = if (seriesItems_raw.isEmpty()) {
            EnrichedRowsStore(appContext).loadLastKnown(FireBrowseMode.TV)
        } else null

        val movieCollectionIds = buildCollectionIdSet(FireContentType.MOVIE)
        val seriesCollectionIds = buildCollectionIdSet(FireContentType.SERIES)

        val movieItems = annotateWatchState(
            if (movieItems_raw.isNotEmpty()) {
                mergeCachedEnrichment(
                    movieItems_raw
                        .filter { it.id.trim() in movieCollectionIds }
                        .map { it.toFireItem(FireContentType.MOVIE) },
                    enrichMap,
                )
            } else {
                moviesFallbackRows?.flatMap { it.items } ?: emptyList()
            }
        )

        val seriesItems = annotateWatchState(
            if (seriesItems_raw.isNotEmpty()) {
                mergeCachedEnrichment(
                    seriesItems_raw
                        .filter { it.id.trim() in seriesCollectionIds }
                        .map { it.toFireItem(FireContentType.SERIES) },
                    enrichMap,
                )
            } else {
                seriesFallbackRows?.flatMap { it.items } ?: emptyList()
            }
        )

        val continueWatching = buildContinueWatching(movieItems, seriesItems)
        val tracked = buildTrackedSeries(seriesItems)
        val newEps = buildNewEpisodes(seriesItems)
        val favorites = buildFavorites(movieItems, seriesItems)
        val classics = buildClassics(movieItems, seriesItems)
        val watchLater = buildWatchLater(movieItems, seriesItems)

        // Rows appear in this order, and empty ones are omitted. Each row is capped at 100 items,
        // except New Episodes at 50.
        val rows = listOfNotNull(
            continueWatching.takeIf { it.isNotEmpty() }?.let {
                FireRowSection(FireRowType.CONTINUE_WATCHING, "Continue Watching", it.take(100))
            },
            tracked.takeIf { it.isNotEmpty() }?.let {
                FireRowSection(FireRowType.TRACKED_SERIES, "Followed Shows", it.take(100))
            },
            newEps.takeIf { it.isNotEmpty() }?.let {
                FireRowSection(FireRowType.NEW_EPISODES, "New Episodes", it.take(50))
            },
            favorites.takeIf { it.isNotEmpty() }?.let {
                FireRowSection(FireRowType.FAVORITES, "My Favorites", it.take(100))
            },
            classics.takeIf { it.isNotEmpty() }?.let {
                FireRowSection(FireRowType.CLASSICS, "My Classics", it.take(100))
            },
            watchLater.takeIf { it.isNotEmpty() }?.let {
                FireRowSection(FireRowType.WATCH_LATER, "Watch Later", it.take(100))
            },
        )

        val result = FireHomeState(
            mode = FireBrowseMode.MOVIES,
            providerStatus = FireProviderStatus.ACTIVE,
            rows = rows,
            heroFeaturedItem = rows.firstOrNull()?.items?.firstOrNull(),
        )

        // The cache and timestamp are set before the snapshot is persisted, so the in-memory copy
        // is available even while the save runs.
        homeDashboardCache = result
        dashboardBuiltAtMs = System.currentTimeMillis()
        PersonalizedRowsSnapshot.save(appContext, result)
        result
    }

    fun clearMemCaches() {
        moviesItemsMemCache = emptyList()
        seriesItemsMemCache = emptyList()
    }

    fun invalidateBrowseCaches() {
        browseCategoryCache.clear()
        browseItemsCache.clear()
        movieSearchCatalogCache = null
        seriesSearchCatalogCache = null
    }

    private inline fun <T> traceRepo(
        perf: MutableMap<String, Long>,
        op: String,
        mode: FireBrowseMode,
        block: () -> T,
    ): T {
        val start = android.os.SystemClock.elapsedRealtimeNanos()
        val result = block()
        // Integer division truncates, so 1,999,999 ns is recorded as 1 ms. If block throws,
        // nothing is recorded for op.
        val ms = (android.os.SystemClock.elapsedRealtimeNanos() - start) / 1_000_000
        // A repeated op overwrites its earlier timing rather than adding to it.
        perf[op] = ms
        return result
    }

    companion object {
        private val PROVIDER_PREFIX_RE get() = FireTmdbEnrichmentService.PROVIDER_PREFIX_RE
        private const val MENU_MIN_CONFIDENCE = 0.62
        /** TTL for the fast-row cache: 12 hours. */
        private const val ROW_CACHE_TTL_MS = 12 * 60 * 60_000L
    }

}
