/*
 * Builds the row-based home, browse and search data for a TV catalog app from a provider's movie
 * and series lists, and caches the results at several levels. Catalogs come from an in-memory list
 * or the VodCacheStore disk cache, or from an Xtream fetch when neither has items. Items are
 * converted to FireContentItem, merged with cached enrichment (TMDB ids, artwork, ratings) and
 * marked watched from the progress and tracking stores. loadCachedHomeState serves the fastest
 * state it can find, while buildHomeState and buildStateFromLists do the full build and persist
 * rows for the next start. Library rails resolve saved ids from AppPreferences against the
 * catalog, and scoring helpers rank discovery and recommendation rows from an InterestProfile.
 */
package com.obrivio.tv.ui.fire

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.NetCompat
import com.obrivio.tv.data.PersonalizedRowsSnapshot
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.data.WatchTrackingStore
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.SeriesNewStore
import com.obrivio.tv.ui.fire.data.FireMediaCacheManager
import com.obrivio.tv.ui.remote.CuratedMoviesEngine
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class FireProviderRepository(context: Context) {
    internal val tag = "FIRE_PROVIDER"
    internal val appContext = context.applicationContext
    /**
     * A separate preferences file that maps a trimmed TMDB id to its last known airing status, and
     * '<id>_next_air' to its next air date. Only resolveTrackedInfo reads and writes it.
     */
    private val trackStatusPrefs =
        appContext.getSharedPreferences("fire_track_status_cache", Context.MODE_PRIVATE)
    /**
     * The provider credentials (baseUrl, username, password), the English-only setting and every
     * saved collection id list are read from this object.
     */
    internal val prefs by lazy(LazyThreadSafetyMode.NONE) { AppPreferences.get(appContext) }
    /**
     * Disk catalog cache keyed by 'movies' or 'series'. Most readers try load first and fall back
     * to loadLastKnown when load yields nothing.
     */
    internal val cacheStore by lazy(LazyThreadSafetyMode.NONE) { VodCacheStore(appContext) }
    /**
     * Returns the same cacheStore instance. The cached-state and browse paths go through it.
     */
    private fun getCacheStore(): VodCacheStore = cacheStore
    private val progressStore by lazy(LazyThreadSafetyMode.NONE) { VodProgressStore(appContext) }
    private val watchTrackingStore by lazy(LazyThreadSafetyMode.NONE) { WatchTrackingStore(appContext) }
    /**
     * Key-value cache that holds per-item enrichment JSON under 'hero_<id>' keys. It also holds
     * the row snapshots and the per-mode discovery history lists.
     */
    internal val mediaCache by lazy(LazyThreadSafetyMode.NONE) { FireMediaCacheManager(appContext) }
    private val seriesNewStore by lazy(LazyThreadSafetyMode.NONE) { SeriesNewStore(appContext) }

    /** Raw catalog items kept in memory to avoid repeated disk I/O. */
    @Volatile internal var moviesItemsMemCache: List<VodItem> = emptyList()
    /**
     * Filled only by loadMoviesFromProvider and loadSeriesFromProvider after a network fetch.
     * buildHomeDashboardState reads these before the disk cache. Invalidation resets them to empty
     * lists, never to null.
     */
    @Volatile internal var seriesItemsMemCache: List<VodItem> = emptyList()

    /**
     * Per-mode category lists and keyed item lists. invalidateBrowseCaches clears both maps
     * together.
     */
    internal val browseCategoryCache = mutableMapOf<FireBrowseMode, List<FireBrowseCategory>>()
    internal val browseItemsCache = mutableMapOf<String, List<FireContentItem>>()

    // ── Session-level home state cache ──
    // Holds fully-enriched FireHomeState objects for the current app session.
    @Volatile internal var moviesRowCache: FireHomeState? = null
    /**
     * Session copy of the last home state for each mode. Every branch of loadCachedHomeState that
     * produces a state stores it here, and hasFullSessionCache looks only at these two fields.
     */
    @Volatile
    internal var seriesRowCache: FireHomeState? = null
    // Session search caches
    @Volatile
    internal var movieSearchCatalogCache: List<FireContentItem>? = null
    /**
     * Null means no search catalog has been built for the mode in this session. An empty list
     * means a build ran and found nothing.
     */
    @Volatile
    internal var seriesSearchCatalogCache: List<FireContentItem>? = null

    // Lightweight pre-filter of language codes treated as non-English.
    private val NON_ENGLISH_CODES = setOf(
        "FR", "DE", "ES", "IT", "PT", "AR", "TR", "RU", "NL", "PL", "CS",
        "HU", "RO", "EL", "SV", "NO", "DA", "FI", "HE", "JA", "ZH", "KO",
        "HI", "FA", "VI", "UR", "BN", "PA", "TA", "TE", "UK", "SK", "HR",
        "SR", "BG", "LT", "LV", "ET", "SL", "MK",
    )

    /**
     * Reads the session field first. Otherwise it wraps FastRowCache's in-memory rows in an ACTIVE
     * state, but only when there are more than five rows, so exactly 5 rows returns null. The
     * fallback state is not written back to the session fields.
     */
    fun getSessionHomeState(mode: FireBrowseMode): FireHomeState? {
        val cached = when (mode) {
            FireBrowseMode.MOVIES -> moviesRowCache
            FireBrowseMode.TV -> seriesRowCache
        }
        if (cached != null) return cached

        // Fallback: reconstruct from the fast row cache
        return FastRowCache.getMemCached(mode)
            ?.takeIf { it.size > 5 } // skip if it looks like a tiny/partial snapshot
            ?.let { rows ->
                FireHomeState(
                    mode = mode,
                    providerStatus = FireProviderStatus.ACTIVE,
                    rows = rows,
                    initialHero = rows.firstOrNull()?.items?.firstOrNull(),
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

    /**
     * Resets both session home states, the dashboard with its timestamp, and the raw catalog
     * lists. After this, isDashboardFresh is false and the next dashboard build reads the disk
     * cache. Browse and search caches are left alone; invalidateBrowseCaches clears those.
     */
    fun invalidateSessionHomeStates() {
        moviesRowCache = null
        seriesRowCache = null
        homeDashboardCache = null
        dashboardBuiltAtMs = 0L
        moviesItemsMemCache = emptyList()
        seriesItemsMemCache = emptyList()
    }

    // ── Unified Home dashboard ────────────────────────────────────────────────

    @Volatile private var homeDashboardCache: FireHomeState? = null
    /**
     * Wall-clock time of the last dashboard build. It is 0 after invalidation, so the age test in
     * isDashboardFresh cannot pass until a rebuild.
     */
    @Volatile private var dashboardBuiltAtMs = 0L
    /**
     * 3,600,000 ms. A dashboard built 59 minutes ago is fresh; one built 61 minutes ago is not.
     */
    private val DASHBOARD_TTL_MS = 60 * 60 * 1000L

    /**
     * Falls back to the persisted personalized snapshot held in memory. This can therefore return
     * a state even while isDashboardFresh is false.
     */
    fun getHomeDashboardCache(): FireHomeState? =
        homeDashboardCache ?: PersonalizedRowsSnapshot.getMemCached()

    /**
     * Only the in-process dashboard counts. A state obtained from PersonalizedRowsSnapshot never
     * makes this true.
     */
    fun isDashboardFresh(ttlMs: Long = DASHBOARD_TTL_MS): Boolean =
        homeDashboardCache != null && (System.currentTimeMillis() - dashboardBuiltAtMs) < ttlMs

    /**
     * Builds the unified home of personal rails from both catalogs, whatever the current mode,
     * then caches it with a timestamp and persists it through PersonalizedRowsSnapshot. Raw items
     * are kept only if their id is in the saved-collection or in-progress set. For example, a
     * 5000-item catalog with 12 saved ids converts at most 12 items, which keeps enrichment and
     * watch annotation cheap.
     */
    suspend fun buildHomeDashboardState(): FireHomeState = withContext(Dispatchers.IO) {
        // One snapshot of all 'hero_' enrichment entries is taken and reused for both catalogs.
        val enrichMap = mediaCache.snapshotEnrichment("hero_")

        // Catalog sources: in-memory items first, then the last known disk cache
        val rawMovieItems = moviesItemsMemCache.ifEmpty {
            // The disk fallback goes straight to loadLastKnown, without trying load first.
            cacheStore.loadLastKnown("movies")?.items ?: emptyList()
        }
        val rawSeriesItems = seriesItemsMemCache.ifEmpty {
            cacheStore.loadLastKnown("series")?.items ?: emptyList()
        }

        // If catalog failed to load, try EnrichedRowsStore fallback
        val moviesFallbackRows = if (rawMovieItems.isEmpty()) {
            // Used only when no raw catalog exists. These previously enriched rows are flattened
            // whole, so the collection-id filter below does not apply to them.
            EnrichedRowsStore(appContext).loadLastKnown(FireBrowseMode.MOVIES)
        } else null
        val seriesFallbackRows = if (rawSeriesItems.isEmpty()) {
            EnrichedRowsStore(appContext).loadLastKnown(FireBrowseMode.TV)
        } else null

        // Holds the favorites, watch-later and classics ids, plus followed ids for SERIES, plus
        // non-completed entries among the 40 most recent progress records.
        val movieCollectionIds = buildCollectionIdSet(FireContentType.MOVIE)
        val seriesCollectionIds = buildCollectionIdSet(FireContentType.SERIES)

        val movieItems = annotateWatchState(
            if (rawMovieItems.isNotEmpty()) {
                // Raw ids are trimmed only for the membership test; the converted items keep the
                // untrimmed id.
                mergeCachedEnrichment(
                    rawMovieItems
                        .filter { it.id.trim() in movieCollectionIds }
                        .map { it.toFireItem(FireContentType.MOVIE) },
                    enrichMap,
                )
            } else {
                moviesFallbackRows?.flatMap { it.items } ?: emptyList()
            }
        )

        val seriesItems = annotateWatchState(
            if (rawSeriesItems.isNotEmpty()) {
                mergeCachedEnrichment(
                    rawSeriesItems
                        .filter { it.id.trim() in seriesCollectionIds }
                        .map { it.toFireItem(FireContentType.SERIES) },
                    enrichMap,
                )
            } else {
                seriesFallbackRows?.flatMap { it.items } ?: emptyList()
            }
        )

        // Each rail looks saved ids up by item id. Favorites, classics and watch later can also
        // reach the disk catalog through resolveCollectionMap.
        val continueWatching = buildContinueWatching(movieItems, seriesItems)
        val tracked = buildTrackedSeries(seriesItems)
        // A new-episode card needs both a followed series and a matching SeriesNewStore alert.
        val newEps = buildNewEpisodes(seriesItems)
        val favorites = buildFavorites(movieItems, seriesItems)
        val classics = buildClassics(movieItems, seriesItems)
        val watchLater = buildWatchLater(movieItems, seriesItems)

        // listOfNotNull drops every rail that came out empty, so the dashboard has zero to six
        // rows in this fixed order. New Episodes is capped at 50 items and the other rails at 100.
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

        // Mode is always MOVIES here even though the rails mix both types. The hero is the first
        // item of the first non-empty rail, or null when no rail exists.
        val result = FireHomeState(
            mode = FireBrowseMode.MOVIES,
            providerStatus = FireProviderStatus.ACTIVE,
            rows = rows,
            initialHero = rows.firstOrNull()?.items?.firstOrNull(),
        )

        // The memory cache and its timestamp are updated before the disk snapshot is written.
        homeDashboardCache = result
        dashboardBuiltAtMs = System.currentTimeMillis()
        PersonalizedRowsSnapshot.save(appContext, result)
        result
    }

    /**
     * Drops only the raw catalog lists. The next reader falls back to the disk cache.
     */
    fun clearMemCaches() {
        moviesItemsMemCache = emptyList()
        seriesItemsMemCache = emptyList()
    }

    /**
     * Clears the browse category and item caches and both search catalogs. Home states are
     * untouched.
     */
    fun invalidateBrowseCaches() {
        browseCategoryCache.clear()
        browseItemsCache.clear()
        movieSearchCatalogCache = null
        seriesSearchCatalogCache = null
    }

    /**
     * Times block with the monotonic elapsedRealtime clock and stores whole milliseconds under op
     * in perf, replacing any earlier value for that op. If block throws, nothing is recorded and
     * the exception propagates.
     */
    internal inline fun <T> traceRepo(
        perf: MutableMap<String, Long>,
        op: String,
        mode: FireBrowseMode,
        block: () -> T,
    ): T {
        val start = android.os.SystemClock.elapsedRealtimeNanos()
        val result = block()
        // Integer division truncates, so a block that takes 1.9 ms records 1.
        val ms = (android.os.SystemClock.elapsedRealtimeNanos() - start) / 1_000_000
        perf[op] = ms
        return result
    }

    companion object {
        /**
         * Shared with the enrichment service, so title cleaning and title matching strip the same
         * provider prefixes.
         */
        private val PROVIDER_PREFIX_RE: Regex get() = FireTmdbEnrichmentService.PROVIDER_PREFIX_RE
        /**
         * Items that have a tmdbId need at least this matchConfidence to enter the menu pools.
         * Items without a tmdbId always pass.
         */
        private const val MENU_MIN_CONFIDENCE = 0.62
        /** TTL for the fast-row cache: 12 hours. */
        private const val ROW_CACHE_TTL_MS = 12 * 60 * 60_000L
                /**
                 * Item cap for the New Episodes and Followed Shows lists.
                 */
                private const val ROW_LIMIT        = 20

                /**
                 * rememberDiscoveryTitles keeps at most this many recent discovery titles per
                 * mode.
                 */
                private const val DISCOVERY_HISTORY_MAX_ITEMS = 16
                /**
                 * 12 hours in ms. The same TTL is passed when the discovery history is read and
                 * when it is written.
                 */
                private val DISCOVERY_HISTORY_TTL_MS   = 12L * 60L * 60L * 1000L

                private const val DISCOVERY_RECENT_MOVIES_KEY = "discovery_recent_movies"

                private const val DISCOVERY_RECENT_TV_KEY = "discovery_recent_tv"
        /**
         * Number of recent progress records scanned by buildContinueWatching, so that rail holds
         * at most 40 cards.
         */
        private const val CONTINUE_WATCHING_LIMIT = 40
    }

    /**
     * Get search catalog from session cache only (never triggers fetch)
     */
    fun getSessionSearchCatalog(mode: FireBrowseMode): List<FireContentItem>? {
        // Returns whatever buildSearchCatalog stored. It is null before the first build and after
        // invalidateBrowseCaches.
        return when (mode) {
            FireBrowseMode.MOVIES -> movieSearchCatalogCache
            FireBrowseMode.TV -> seriesSearchCatalogCache
        }
    }

    /**
     * Category ids and names are trimmed, and categories with either one blank are dropped.
     * itemCount is 0 for a category no item points to. Order follows the provider's category list.
     */
    suspend fun getBrowseCategories(mode: FireBrowseMode, forceRefresh: Boolean = false): List<FireBrowseCategory> =
        withContext(Dispatchers.IO) {
            // A null payload (no cache and nothing fetched) yields an empty list instead of an
            // error.
            val payload = loadBrowsePayload(mode, forceRefresh)
                ?: return@withContext emptyList()

            // Counts are keyed by trimmed category id to match the trimmed ids below. For example,
            // items with category ids ' 7' and '7' both count toward '7'.
            val countsByCategory = payload.items.groupingBy { it.categoryId.trim() }.eachCount()
            
            payload.categories.mapNotNull { category ->
                val id = category.id.trim()
                val name = category.name.trim()
                if (id.isBlank() || name.isBlank()) return@mapNotNull null
                FireBrowseCategory(
                    id = id,
                    title = name,
                    itemCount = countsByCategory[id] ?: 0
                )
            }
        }

    /**
     * Returns the first limit items of the category in catalog order. They are converted to
     * FireContentItem without enrichment or watched flags.
     */
    suspend fun getBrowseItems(
        mode: FireBrowseMode,
        categoryId: String,
        limit: Int = 120,
        forceRefresh: Boolean = false
    ): List<FireContentItem> = withContext(Dispatchers.IO) {
        val payload = loadBrowsePayload(mode, forceRefresh)
            ?: return@withContext emptyList()
        // Both sides are trimmed, so ' 12 ' matches items in category '12'.
        val targetCategory = categoryId.trim()
        payload.items
            .asSequence()
            .filter { item -> item.categoryId.trim() == targetCategory }
            .take(limit)
            .map { item -> item.toFireItem(if (mode == FireBrowseMode.MOVIES) FireContentType.MOVIE else FireContentType.SERIES) }
            .toList()
    }

    /**
     * Fast cached home state - returns whatever is cached immediately
     * Never triggers network fetch in Movies/TV entry
     */
    suspend fun loadCachedHomeState(mode: FireBrowseMode): FireHomeState? =
        withContext(Dispatchers.IO) {
            // Lookup order is session state, persisted FastRowCache, row snapshots, quick category
            // rows from the disk catalog, then a full build from that catalog. The first hit is
            // stored in the session field and returned.
            getSessionHomeState(mode)?.let { return@withContext it }

            // Status is resolved once and stamped on whichever state is produced below.
            val status = resolveProviderStatus()
            // As with the in-memory fallback, a persisted list of fewer than six rows is ignored.
            val persistedRows = FastRowCache.load(appContext, mode)
                ?.takeIf { it.size > 5 }
            if (persistedRows != null) {
                return@withContext FireHomeState(
                    mode = mode,
                    providerStatus = status,
                    rows = persistedRows,
                    initialHero = persistedRows.firstOrNull()?.items?.firstOrNull()
                ).also { state ->
                    when (mode) {
                        FireBrowseMode.MOVIES -> moviesRowCache = state
                        FireBrowseMode.TV -> seriesRowCache = state
                    }
                }
            }

            // These are the row snapshots that saveRowSnapshots wrote during the last full build.
            loadRowSnapshotState(mode, status)?.let { state ->
                when (mode) {
                    FireBrowseMode.MOVIES -> moviesRowCache = state
                    FireBrowseMode.TV -> seriesRowCache = state
                }
                return@withContext state
            }
            
            // Only the current mode's catalog is read; the other one stays null.
            val moviesCache = when (mode) {
                FireBrowseMode.MOVIES -> getCacheStore().load("movies")
                    ?: getCacheStore().loadLastKnown("movies")
                FireBrowseMode.TV -> null
            }
            val seriesCache = when (mode) {
                FireBrowseMode.MOVIES -> null
                FireBrowseMode.TV -> getCacheStore().load("series")
                    ?: getCacheStore().loadLastKnown("series")
            }
            
            // With no catalog on disk at all, the caller gets null rather than an empty state.
            if (moviesCache == null && seriesCache == null) {
                return@withContext null
            }
            
            // Builds one row per named provider category, skipping generic names, with at most 20
            // unenriched items each.
            val quickRows = buildQuickCategoryRows(
                mode = mode,
                moviesPayload = moviesCache,
                seriesPayload = seriesCache
            )
            // buildStateFromLists runs only when no category produced a row. That happens, for
            // example, when every category name is generic or no category has items.
            if (quickRows.isNotEmpty()) {
                return@withContext FireHomeState(
                    mode = mode,
                    providerStatus = status,
                    rows = quickRows,
                    initialHero = quickRows.firstOrNull()?.items?.firstOrNull()
                ).also { state ->
                    when (mode) {
                        FireBrowseMode.MOVIES -> moviesRowCache = state
                        FireBrowseMode.TV -> seriesRowCache = state
                    }
                }
            }
            // This full build also writes row snapshots and FastRowCache as a side effect.
            buildStateFromPayloads(mode, status, moviesCache, seriesCache).also { state ->
                when (mode) {
                    FireBrowseMode.MOVIES -> moviesRowCache = state
                    FireBrowseMode.TV -> seriesRowCache = state
                }
            }
        }

    /**
     * Background search catalog build
     * Runs on IO thread
     */
    suspend fun buildSearchCatalog(mode: FireBrowseMode, forceRefresh: Boolean = false): List<FireContentItem> =
        withContext(Dispatchers.IO) {
            // getSessionHomeState already returns the session field when it is set, so the next
            // two lines can add the same rows a second time. distinctBy on type and title removes
            // those repeats.
            val rowsForMode = buildList {
                getSessionHomeState(mode)?.rows?.let { addAll(it) }
                moviesRowCache?.takeIf { mode == FireBrowseMode.MOVIES }?.rows?.let { addAll(it) }
                seriesRowCache?.takeIf { mode == FireBrowseMode.TV }?.rows?.let { addAll(it) }
            }.distinctBy { "${it.type}:${it.title}" }

            // Flattens all rows, keeps the first occurrence of each id and sorts by lowercased
            // title.
            val items = rowsForMode
                .flatMap { section -> section.items }
                .distinctBy { item -> item.id }
                .sortedBy { it.title.lowercase() }

            // When rows yielded items and no refresh was asked for, the row items become the
            // catalog. This is usually only part of the full catalog.
            if (items.isNotEmpty() && !forceRefresh) {
                when (mode) {
                    FireBrowseMode.MOVIES -> movieSearchCatalogCache = items
                    FireBrowseMode.TV -> seriesSearchCatalogCache = items
                }
                return@withContext items
            }

            // Otherwise the catalog comes from the disk cache, complete but unenriched.
            val moviesCache = when (mode) {
                FireBrowseMode.MOVIES -> getCacheStore().load("movies")
                    ?: getCacheStore().loadLastKnown("movies")
                FireBrowseMode.TV -> null
            }
            val seriesCache = when (mode) {
                FireBrowseMode.MOVIES -> null
                FireBrowseMode.TV -> getCacheStore().load("series")
                    ?: getCacheStore().loadLastKnown("series")
            }
            
            // Convert raw item lists to search catalog (not full home state)
            val catalog = when (mode) {
                FireBrowseMode.MOVIES -> {
                    // With no disk catalog, the previous session catalog is kept, or an empty list
                    // if there was none.
                    moviesCache?.items
                        ?.map { it.toFireItem(FireContentType.MOVIE) }
                        ?.sortedBy { it.title.lowercase() }
                        ?: run { movieSearchCatalogCache?.toList() ?: emptyList() }
                }
                FireBrowseMode.TV -> {
                    seriesCache?.items
                        ?.map { it.toFireItem(FireContentType.SERIES) }
                        ?.sortedBy { it.title.lowercase() }
                        ?: run { seriesSearchCatalogCache?.toList() ?: emptyList() }
                }
            }
            
            // Cache in session
            when (mode) {
                // Even an empty catalog is stored, so getSessionSearchCatalog afterwards returns
                // an empty list rather than null.
                FireBrowseMode.MOVIES -> movieSearchCatalogCache = catalog
                FireBrowseMode.TV -> seriesSearchCatalogCache = catalog
            }
            
            catalog
        }

    /**
     * Uses the disk catalog unless forceRefresh is set or the catalog has no items; otherwise it
     * asks the provider loader. Categories are then read back from the disk cache, which the
     * loader saves to after a successful fetch. Returns null when no items were obtained.
     */
    private suspend fun loadBrowsePayload(mode: FireBrowseMode, forceRefresh: Boolean): BrowsePayload? {
        val cacheKey = if (mode == FireBrowseMode.MOVIES) "movies" else "series"
        val cached = if (forceRefresh) {
            null
        } else {
            getCacheStore().load(cacheKey) ?: getCacheStore().loadLastKnown(cacheKey)
        }
        if (cached != null && cached.items.isNotEmpty()) {
            return BrowsePayload(cached.items, cached.categories)
        }

        // The loaders themselves return the last-known disk items when present. A network request
        // happens only when the disk cache holds no items for the mode.
        val items = when (mode) {
            FireBrowseMode.MOVIES -> loadMoviesFromProvider().orEmpty()
            FireBrowseMode.TV -> loadSeriesFromProvider().orEmpty()
        }
        // Read again after the loader, so categories saved by a fetch are picked up.
        val refreshed = getCacheStore().load(cacheKey)
        val categories = refreshed?.categories
            ?: getCacheStore().loadLastKnown(cacheKey)?.categories
            ?: emptyList()
        if (items.isEmpty()) {
            return null
        }
        return BrowsePayload(items, categories)
    }

    /**
     * Full home state build, runs on the IO dispatcher
     */
    suspend fun buildHomeState(mode: FireBrowseMode, forceRefresh: Boolean = false): FireHomeState =
        withContext(Dispatchers.IO) {

            // Full build path: status check, provider catalogs, buildStateFromLists, then every
            // row item is enriched through hydrateLogos.
            val status = resolveProviderStatus()
            
            // For setup states, return empty state immediately
            if (status == FireProviderStatus.SETUP_REQUIRED ||
                status == FireProviderStatus.NOT_CONFIGURED) {
                
                // Setup states skip all loading and return an empty state that is marked loaded
                // and not live.
                return@withContext FireHomeState(
                    mode = mode,
                    providerStatus = mapProviderStatus(status),
                    initialHero = null,
                    rows = emptyList(),
                    catalogLoaded = true,
                    isLive = false
                )
            }
            
            // Try to load real provider data
            var state: FireHomeState
            // Any exception from loading or building is caught and turned into the same empty
            // state, so the caller always receives a state.
            try {
                // Movies are only loaded in movies mode
                val movies = if (mode == FireBrowseMode.MOVIES) {
                    // In TV mode movies stay null, so the movie categories and movie rows are
                    // empty.
                    loadMoviesFromProvider()
                } else {
                    null
                }
                
                // Load series
                val series = loadSeriesFromProvider()
                
                // Rows are built when either list is non-empty, so in MOVIES mode the loaded
                // movies reach buildStateFromLists even when the series list is empty.
                if ((series != null && series.isNotEmpty()) || (movies != null && movies.isNotEmpty())) {
                    // Get cached categories from cache store for proper naming
                    val cachedSeries = getCacheStore().load("series")
                    // Categories come from load only. When it returns null the list is empty, and
                    // category-based rows are not built.
                    val seriesCategoryList = cachedSeries?.categories ?: emptyList()
                    
                    val movieCategoryList = if (mode == FireBrowseMode.MOVIES && movies != null) {
                        val cachedMovies = getCacheStore().load("movies")
                        cachedMovies?.categories ?: emptyList()
                    } else {
                        emptyList()
                    }
                    
                    // Build state with proper category names
                    state = buildStateFromLists(
                        mode = mode,
                        providerStatus = mapProviderStatus(status),
                        movies = movies ?: emptyList(),
                        series = series ?: emptyList(),
                        movieCategories = movieCategoryList,
                        seriesCategories = seriesCategoryList
                    )
                } else {
                    // No data from the provider, show minimal state
                    state = FireHomeState(
                        mode = mode,
                        providerStatus = mapProviderStatus(status),
                        initialHero = null,
                        rows = emptyList(),
                        catalogLoaded = true,
                        isLive = false
                    )
                }
            } catch (e: Exception) {
                state = FireHomeState(
                    mode = mode,
                    providerStatus = mapProviderStatus(status),
                    initialHero = null,
                    rows = emptyList(),
                    catalogLoaded = true,
                    isLive = false
                )
            }
            
            // Runs on every path, including the empty ones; for an empty state it only copies the
            // state.
            hydrateLogos(state)
        }

    /**
     * Cheap first paint from the disk catalog. Rows follow the provider's category order, and
     * items follow catalog order within each category.
     */
    private fun buildQuickCategoryRows(
        mode: FireBrowseMode,
        moviesPayload: VodCacheStore.CachedVod?,
        seriesPayload: VodCacheStore.CachedVod?
    ): List<FireRowSection> {
        val payload = when (mode) {
            FireBrowseMode.MOVIES -> moviesPayload
            FireBrowseMode.TV -> seriesPayload
        } ?: return emptyList()

        val rowType = when (mode) {
            FireBrowseMode.MOVIES -> FireRowType.MOVIE_GENRES
            FireBrowseMode.TV -> FireRowType.TV_GENRES
        }
        val contentType = when (mode) {
            FireBrowseMode.MOVIES -> FireContentType.MOVIE
            FireBrowseMode.TV -> FireContentType.SERIES
        }

        // Generic category names that are not shown as genre rows
        val blocked = setOf(
            "all",
            "movies",
            "movie",
            "tv",
            "tv series",
            "series",
            "favorites",
            "favorite",
            "watch later",
            "continue watching",
            "recommended"
        )

        // Grouping once by trimmed category id avoids scanning all items for each category.
        val itemsByCategory = payload.items.groupBy { it.categoryId.trim() }
        return payload.categories
            .mapNotNull { category ->
                val id = category.id.trim()
                val name = category.name.trim()
                if (id.isBlank() || name.isBlank()) return@mapNotNull null

                // Lowercased so that 'Movies' and 'MOVIES' are both blocked.
                val normalized = name.lowercase()
                if (normalized in blocked) return@mapNotNull null

                val previewItems = itemsByCategory[id].orEmpty()
                if (previewItems.isEmpty()) return@mapNotNull null

                FireRowSection(
                    type = rowType,
                    title = name,
                    items = previewItems.take(20).map { item -> item.toFireItem(contentType) },
                    categoryId = id
                )
            }
    }

    /**
     * Unpacks cached payloads; a null payload counts as no items and no categories.
     */
    private fun buildStateFromPayloads(
        mode: FireBrowseMode,
        providerStatus: FireProviderStatus,
        moviesPayload: VodCacheStore.CachedVod?,
        seriesPayload: VodCacheStore.CachedVod?
    ): FireHomeState {
        val movies = moviesPayload?.items.orEmpty()
        val series = seriesPayload?.items.orEmpty()
        val movieCategories = moviesPayload?.categories.orEmpty()
        val seriesCategories = seriesPayload?.categories.orEmpty()
        return buildStateFromLists(
            mode = mode,
            providerStatus = providerStatus,
            movies = movies,
            series = series,
            movieCategories = movieCategories,
            seriesCategories = seriesCategories
        )
    }

    /**
     * Full home build. It converts the catalogs (only the first 3000 per type when a type exceeds
     * 5000), enriches them, marks watched items and applies the English filter when enabled. It
     * then builds library rails and category rows, persists them as row snapshots and
     * FastRowCache, and returns the state.
     */
    fun buildStateFromLists(
        mode: FireBrowseMode,
        providerStatus: FireProviderStatus,
        movies: List<VodItem>,
        series: List<VodItem>,
        movieCategories: List<XtreamCategory>,
        seriesCategories: List<XtreamCategory>,
    ): FireHomeState {
        // Enrichment is skipped entirely when the two catalogs together hold 5000 or more items.
        // For example, 4000 movies plus 1500 series get no enrichment.
        var catalogEnrichment = if (movies.size + series.size < 5000) mediaCache.snapshotEnrichment("hero_") else emptyMap()
        val activeProfile = progressStore.getActiveProfileId()
        val watchedMovieIds = mutableSetOf<String>()
        val watchedSeriesIds = mutableSetOf<String>()
        // The completed-id sets are built once here from up to 2000 progress records of the active
        // profile, and reused for both lists.
        val recentProgress = progressStore.listUpdatedSince(sinceEpochSeconds = 0L, profileId = activeProfile, limit = 2000)
        recentProgress.forEach { progress ->
            if (progress.completed) {
                progress.movieId?.trim()?.takeIf { it.isNotEmpty() }?.let { watchedMovieIds += it }
                progress.seriesId?.trim()?.takeIf { it.isNotEmpty() }?.let { watchedSeriesIds += it }
                // A content key 'series:42:3' yields series id '42', and 'movie:17' yields movie
                // id '17'.
                val key = progress.contentKey.trim()
                if (key.startsWith("movie:")) {
                    watchedMovieIds += key.substringAfter("movie:").trim()
                }
                if (key.startsWith("series:")) {
                    watchedSeriesIds += key.substringAfter("series:").substringBefore(':').trim()
                }
            }
        }
        // A catalog over 5000 items is cut to its first 3000. For example, 8000 movies render
        // 3000, while exactly 5000 render all 5000.
        val movieRenderLimit = if (movies.size > 5000) 3000 else movies.size
        val movieAll = movies.take(movieRenderLimit)
            .map { movie -> movie.toFireItem(FireContentType.MOVIE) }
            .let { items -> if (catalogEnrichment.isEmpty()) items else mergeCachedEnrichment(items, catalogEnrichment) }
            .let { items -> annotateWatchState(items, watchedMovieIds, watchedSeriesIds) }
            .let { items ->
                if (!prefs.englishOnlyContent) return@let items
                // English filter: items whose category name or title starts with a listed
                // non-English code are dropped. The name map is keyed by trimmed category id.
                val nameMap = movieCategories.associate { it.id.trim() to it.name.trim() }
                items.filter { item -> isEnglishFireItem(item, nameMap) }
            }
        val seriesRenderLimit = if (series.size > 5000) 3000 else series.size
        val seriesAll = series.take(seriesRenderLimit)
            .map { show -> show.toFireItem(FireContentType.SERIES) }
            .let { items -> if (catalogEnrichment.isEmpty()) items else mergeCachedEnrichment(items, catalogEnrichment) }
            .let { items -> annotateWatchState(items, watchedMovieIds, watchedSeriesIds) }
            .let { items ->
                if (!prefs.englishOnlyContent) return@let items
                val nameMap = seriesCategories.associate { it.id.trim() to it.name.trim() }
                items.filter { item -> isEnglishFireItem(item, nameMap) }
            }

        // When the catalog was truncated, per-category lists come from the whole raw catalog, at
        // most 30 unenriched items per category. This lets categories beyond the first 3000 items
        // still get rows. Otherwise they come from the processed list.
        val movieByCategory = if (movies.size > movieRenderLimit) {
            movies.groupBy { it.categoryId.trim() }
                .mapValues { (_, list) -> list.take(30).map { it.toFireItem(FireContentType.MOVIE) } }
        } else {
            movieAll.groupBy { it.categoryId.trim() }
        }
        val seriesByCategory = if (series.size > seriesRenderLimit) {
            series.groupBy { it.categoryId.trim() }
                .mapValues { (_, list) -> list.take(30).map { it.toFireItem(FireContentType.SERIES) } }
        } else {
            seriesAll.groupBy { it.categoryId.trim() }
        }

        // Menu pools drop matched items whose confidence is below MENU_MIN_CONFIDENCE. They feed
        // the ranked lists, the recommendations and the fallback row.
        val pools = buildMenuPools(movieAll, seriesAll)
        val movieMenuPool = pools.movies
        val seriesMenuPool = pools.series

        val trendingMovies = buildTrendingMovies(movieMenuPool)
        val popularMovies = buildPopularMovies(movieMenuPool)
        val topRatedMovies = buildTopRatedMovies(movieMenuPool)
        val trendingTv = buildTrendingTv(seriesMenuPool)
        val popularTv = buildPopularTv(seriesMenuPool)
        val topRatedTv = buildTopRatedTv(seriesMenuPool)
        // Library rails resolve against the rendered lists, with a disk-catalog fallback inside
        // resolveCollectionMap.
        val favorites = buildFavorites(movieAll, seriesAll)
        val classics = buildClassics(movieAll, seriesAll)
        val watchLater = buildWatchLater(movieAll, seriesAll)
        val continueWatching = buildContinueWatching(movieAll, seriesAll)
        val newEpisodes = buildNewEpisodes(seriesAll)
        val frequentlyWatchedSeries = buildFrequentlyWatchedSeries(seriesAll)
        val trackedSeries = buildTrackedSeries(seriesAll)
        // The interest profile weights categories and keywords taken from the library rails. It
        // feeds discovery, suggestion and recommendation scoring.
        val interestProfile = buildInterestProfile(
            favorites = favorites,
            classics = classics,
            watchLater = watchLater,
            continueWatching = continueWatching,
            movieItems = movieAll,
            seriesItems = seriesAll,
        )
        val recommendedShows = buildRecommended(
            mode = mode,
            movieItems = movieMenuPool,
            seriesItems = seriesMenuPool,
            favorites = favorites,
            watchLater = watchLater,
            continueWatching = continueWatching,
            interestProfile = interestProfile,
        )
        val startHere = when (mode) {
            FireBrowseMode.MOVIES -> continueWatching.filter { it.type == FireContentType.MOVIE }.take(50)
            FireBrowseMode.TV -> continueWatching.filter { it.type == FireContentType.SERIES }.take(50)
        }

        // Keyword genre rows. rotateRows shifts their order by the day of the year.
        val movieGenreRows = listOfNotNull(
            buildGenreRow(FireRowType.MOVIE_GENRES, "Action", movieAll, movieCategories, listOf("action")),
            buildGenreRow(FireRowType.MOVIE_GENRES, "Drama", movieAll, movieCategories, listOf("drama")),
            buildGenreRow(FireRowType.MOVIE_GENRES, "Comedy", movieAll, movieCategories, listOf("comedy")),
            buildGenreRow(FireRowType.MOVIE_GENRES, "Thriller / Horror", movieAll, movieCategories, listOf("thriller", "horror")),
        ).let(::rotateRows)
        val tvGenreRows = listOfNotNull(
            buildGenreRow(FireRowType.TV_GENRES, "Drama", seriesAll, seriesCategories, listOf("drama")),
            buildGenreRow(FireRowType.TV_GENRES, "Comedy / Sitcom", seriesAll, seriesCategories, listOf("comedy", "sitcom")),
            buildGenreRow(FireRowType.TV_GENRES, "Crime / Mystery", seriesAll, seriesCategories, listOf("crime", "mystery")),
            buildGenreRow(FireRowType.TV_GENRES, "Reality / Soap", seriesAll, seriesCategories, listOf("reality", "soap")),
        ).let(::rotateRows)
        buildFranchiseRows(FireContentType.MOVIE, movieAll, maxRows = 8)
        buildFranchiseRows(FireContentType.SERIES, seriesAll, maxRows = 8)
        // Besides building rows, this call records the selected row titles in the per-mode
        // discovery history. That lowers their score in the next build within the history TTL.
        buildProviderDiscoveryRows(
            rowType = FireRowType.MOVIE_GENRES,
            categories = movieCategories,
            byCategoryMap = movieByCategory,
            maxRows = 25,
            interestProfile = interestProfile,
            mode = FireBrowseMode.MOVIES,
        )
        buildProviderDiscoveryRows(
            rowType = FireRowType.TV_GENRES,
            categories = seriesCategories,
            byCategoryMap = seriesByCategory,
            maxRows = 25,
            interestProfile = interestProfile,
            mode = FireBrowseMode.TV,
        )
        // One row per usable provider category, ordered by how many library items fall in it.
        // These are the category rows placed after the library rails.
        val allMovieCatRows = buildAllCategoryRows(
            rowType = FireRowType.MOVIE_GENRES,
            categories = movieCategories,
            byCategoryMap = movieByCategory,
            continueWatching = continueWatching,
            favorites = favorites,
            watchLater = watchLater,
        )
        val allTvCatRows = buildAllCategoryRows(
            rowType = FireRowType.TV_GENRES,
            categories = seriesCategories,
            byCategoryMap = seriesByCategory,
            continueWatching = continueWatching,
            favorites = favorites,
            watchLater = watchLater,
        )
        buildSuggestedRows(
            mode = mode,
            byCategoryMap = if (mode == FireBrowseMode.MOVIES) movieByCategory else seriesByCategory,
            categories = if (mode == FireBrowseMode.MOVIES) movieCategories else seriesCategories,
            interestProfile = interestProfile,
            maxRows = 8,
        )

        // Final layout: library rails first, then all category rows. Rails hold only items of the
        // current mode's type.
        val rows = when (mode) {
            FireBrowseMode.MOVIES -> {
                // COMPACT taste rail — max 4
                val libRow = buildList {
                    // ifEmpty { null } turns an empty rail into null, so filterNotNull drops it.
                    val cwRail = continueWatching.filter { it.type == FireContentType.MOVIE }.take(100).ifEmpty { null }
                    add(cwRail?.let { FireRowSection(FireRowType.CONTINUE_WATCHING, "Continue Watching", it) })
                    val favRail = favorites.filter { it.type == FireContentType.MOVIE }.take(100).ifEmpty { null }
                    add(favRail?.let { FireRowSection(FireRowType.FAVORITES, "My Favorites", it) })
                    val classRail = classics.filter { it.type == FireContentType.MOVIE }.take(100).ifEmpty { null }
                    add(classRail?.let { FireRowSection(FireRowType.CLASSICS, "My Classics", it) })
                    val wlRail = watchLater.filter { it.type == FireContentType.MOVIE }.take(100).ifEmpty { null }
                    add(wlRail?.let { FireRowSection(FireRowType.WATCH_LATER, "Watch Later", it) })
                }.filterNotNull()
                libRow + allMovieCatRows
            }
            FireBrowseMode.TV -> {
                // COMPACT taste rail — max 5
                val tvLibRow = buildList {
                    val cwRail = continueWatching.filter { it.type == FireContentType.SERIES }.take(100).ifEmpty { null }
                    add(cwRail?.let { FireRowSection(FireRowType.CONTINUE_WATCHING, "Continue Watching", it) })
                    val followedRail = trackedSeries.take(100).ifEmpty { null }
                    add(followedRail?.let { FireRowSection(FireRowType.TRACKED_SERIES, "Followed Shows", it) })
                    val favRail = favorites.filter { it.type == FireContentType.SERIES }.take(100).ifEmpty { null }
                    add(favRail?.let { FireRowSection(FireRowType.FAVORITES, "My Favorites", it) })
                    val classRail = classics.filter { it.type == FireContentType.SERIES }.take(100).ifEmpty { null }
                    add(classRail?.let { FireRowSection(FireRowType.CLASSICS, "My Classics", it) })
                    val wlRail = watchLater.filter { it.type == FireContentType.SERIES }.take(100).ifEmpty { null }
                    add(wlRail?.let { FireRowSection(FireRowType.WATCH_LATER, "Watch Later", it) })
                }.filterNotNull()
                tvLibRow + allTvCatRows
            }
        }.filter { it.items.isNotEmpty() }.ifEmpty {
            // Guaranteed fallback: if all rows are empty but catalog loaded, create a basic category row
            when {
                // If every row is empty, a single plain row of up to 20 items is used. It is taken
                // from the menu pool when the pool has items.
                mode == FireBrowseMode.TV && seriesAll.isNotEmpty() -> listOf(
                    FireRowSection(FireRowType.TV_GENRES, "TV Shows", (if (seriesMenuPool.isEmpty()) seriesAll else seriesMenuPool).take(20))
                )
                mode == FireBrowseMode.MOVIES && movieAll.isNotEmpty() -> listOf(
                    FireRowSection(FireRowType.MOVIE_GENRES, "Movies", (if (movieMenuPool.isEmpty()) movieAll else movieMenuPool).take(20))
                )
                else -> emptyList()
            }
        }
        // Snapshots and FastRowCache are written before returning, so the next loadCachedHomeState
        // can start from them.
        saveRowSnapshots(mode, rows)
        // Save to persistent cache
        FastRowCache.save(appContext, mode, rows)
        val catRowCount = if (mode == FireBrowseMode.MOVIES) allMovieCatRows.size else allTvCatRows.size
        val totalDisplayItems = rows.sumOf { it.items.size }
        // catRows counts the category rows built before the empty-row filter; totalItems counts
        // items in the final rows.
        Log.w("HUDSON_ROWS", "BUILD_STATE_DONE mode=$mode totalRows=${rows.size} catRows=$catRowCount totalItems=$totalDisplayItems")

        // The status is the caller's; the hero is the first item of the first row.
        return FireHomeState(
            mode = mode,
            providerStatus = providerStatus,
            rows = rows,
            initialHero = rows.firstOrNull()?.items?.firstOrNull(),
        )
    }

    // -------------------------------------------------------------------------
    // Rows
    // -------------------------------------------------------------------------

    private fun buildFranchiseRows(
        type: FireContentType,
        items: List<FireContentItem>,
        maxRows: Int
    ): List<FireRowSection> {
        // Matches fixed franchise keyword lists against normalized titles. A franchise needs at
        // least 3 matches, and each item goes only to the first franchise that claims it, in list
        // order.
        if (items.isEmpty() || maxRows <= 0) return emptyList()
        val scoped = items.filter { it.type == type }
        if (scoped.isEmpty()) return emptyList()

        val collections = if (type == FireContentType.MOVIE) {
            listOf(
                "Star Trek" to listOf("star trek"),
                "Star Wars" to listOf("star wars"),
                "Marvel" to listOf("marvel", "avengers"),
                "Harry Potter" to listOf("harry potter", "fantastic beasts"),
                "James Bond" to listOf("james bond", "007"),
                "Mission: Impossible" to listOf("mission impossible"),
                "Fast Saga" to listOf("fast furious", "fast and furious"),
                "Lord of the Rings" to listOf("lord of the rings", "hobbit")
            )
        } else {
            listOf(
                "Star Trek" to listOf("star trek"),
                "Law & Order" to listOf("law order", "law and order"),
                "NCIS" to listOf("ncis"),
                "CSI" to listOf("csi"),
                "Chicago" to listOf("chicago fire", "chicago pd", "chicago med"),
                "FBI" to listOf("fbi", "most wanted", "international"),
                "Yellowstone" to listOf("yellowstone", "1883", "1923"),
                "Power" to listOf("power", "ghost", "raising kanan", "force")
            )
        }

        val result = ArrayList<FireRowSection>(maxRows)
        val used = HashSet<String>()
        for ((title, keywords) in collections) {
            val matches = scoped
                .filter { item ->
                    val haystack = normalizeFamilyText("${item.title} ${item.sourceTitle}")
                    keywords.any { key -> haystack.contains(normalizeFamilyText(key)) }
                }
                .distinctBy { it.id }
            // Fewer than three matching items means no row for this franchise.
            if (matches.size < 3) continue
            val refs = matches
                .sortedWith(
                    compareByDescending<FireContentItem> { it.matchConfidence }
                        .thenByDescending { parseYear(it.year) }
                        .thenBy { it.title.lowercase(Locale.ROOT) }
                )
                .filter { used.add(it.id) }
                .take(20)
            // Checked again because used.add has removed items already claimed by an earlier
            // franchise.
            if (refs.size < 3) continue
            result += FireRowSection(
                if (type == FireContentType.MOVIE) FireRowType.MOVIE_GENRES else FireRowType.TV_GENRES,
                title,
                refs
            )
            if (result.size >= maxRows) break
        }
        return result
    }

    /**
     * Lowercases, spells '&' as 'and', turns every non-alphanumeric run into one space, and trims.
     * For example, 'Law & Order: SVU' becomes 'law and order svu'.
     */
    private fun normalizeFamilyText(raw: String): String {
        val scoped = raw.lowercase(Locale.ROOT)
            .replace("&", " and ")
        return scoped.replace(Regex("[^a-z0-9]+"), " ").trim().replace(Regex("\\s+"), " ")
    }

    // -------------------------------------------------------------------------
    // Filtering & menu pools
    // -------------------------------------------------------------------------

    /**
     * Returns true when the VOD category name starts with a non-English language code.
     * Handles prefix patterns like "XX:", "XX|", "XX ...", "[XX]" and "(XX)".
     */
    private fun isNonEnglishCategory(name: String): Boolean {
        // 'FR: Films' and 'DE Filme' match. 'FR' alone does not, and neither does 'FREE', because
        // the code must be followed by ':', '|', a space and more text, or be wrapped in brackets.
        if (name.isBlank()) return false
        val upper = name.trim().uppercase(Locale.ROOT)
        if (NON_ENGLISH_CODES.isEmpty()) return false
        return NON_ENGLISH_CODES.any { prefix ->
            upper.startsWith("$prefix:") ||
            upper.startsWith("$prefix|") ||
            (upper.startsWith("$prefix ") && upper.length > prefix.length + 1) ||
            upper.startsWith("[$prefix]") ||
            upper.startsWith("($prefix)")
        }
    }

    /**
     * Returns true when the title starts with a non-English language prefix like
     * "XX|", "XX: " or "XX - ".
     */
    private fun hasNonEnglishTitlePrefix(title: String): Boolean {
        // Stricter than the category check because a bare space is not enough. 'DE Niro' passes,
        // while 'DE: Film' and 'DE - Film' do not.
        if (title.isBlank()) return false
        val upper = title.trim().uppercase(Locale.ROOT)
        if (NON_ENGLISH_CODES.isEmpty()) return false
        return NON_ENGLISH_CODES.any { prefix ->
            upper.startsWith("$prefix|") ||
            upper.startsWith("$prefix: ") ||
            upper.startsWith("$prefix - ")
        }
    }

    /**
     * Checks whether a raw [VodItem] should pass the English-only filter.
     * Looks up the category name via [categoryNameMap] and also checks the item title.
     */
    internal fun isEnglishVodItem(
        item: VodItem,
        categoryNameMap: Map<String, String>
    ): Boolean {
        // A missing category name becomes an empty string, which isNonEnglishCategory accepts.
        val catName = categoryNameMap[item.categoryId.trim()].orEmpty()
        if (isNonEnglishCategory(catName)) return false
        if (hasNonEnglishTitlePrefix(item.name)) return false
        return true
    }

    /**
     * Checks whether a [FireContentItem] should pass the English-only filter.
     * Uses the category name and the item's raw title.
     */
    internal fun isEnglishFireItem(
        item: FireContentItem,
        categoryNameMap: Map<String, String>
    ): Boolean {
        // Checks item.title, which is the cleaned and possibly enriched title rather than the raw
        // provider name.
        val catName = categoryNameMap[item.categoryId.trim()].orEmpty()
        if (isNonEnglishCategory(catName)) return false
        if (hasNonEnglishTitlePrefix(item.title)) return false
        return true
    }

    /**
     * Keeps only the [movieItems] and [seriesItems] that pass [isMenuSafeItem].
     */
    private fun buildMenuPools(
        movieItems: List<FireContentItem>,
        seriesItems: List<FireContentItem>
    ): MenuPools {
        return MenuPools(
            movieItems.filter { isMenuSafeItem(it) },
            seriesItems.filter { isMenuSafeItem(it) }
        )
    }

    /**
     * Unmatched items (blank tmdbId) always pass. Matched items need confidence of at least 0.62,
     * so 0.61 is dropped and 0.62 is kept.
     */
    private fun isMenuSafeItem(item: FireContentItem): Boolean {
        if (item.tmdbId.trim().isBlank()) return true
        return item.matchConfidence >= MENU_MIN_CONFIDENCE
    }

    /**
     * Curated ids come first in curated order. Popular items, then top-rated items, fill the
     * remaining slots, deduplicated by id and cut to limit.
     */
    internal fun buildTrendingMovies(
        movieItems: List<FireContentItem>,
        limit: Int = 40
    ): List<FireContentItem> {
        if (movieItems.isEmpty()) return emptyList()

        val byKey = movieItems.associateBy { it.id }
        // A failure while reading the curated list is swallowed; the row then relies on popularity
        // and rating alone.
        val curatedJson = runCatching {
            CuratedMoviesEngine.getCuratedMoviesJson(appContext)
        }.getOrNull()
        val curatedItems = mutableListOf<FireContentItem>()
        val curatedArray = curatedJson?.optJSONArray("items")
        if (curatedArray != null) {
            for (index in 0 until curatedArray.length()) {
                val row = curatedArray.optJSONObject(index) ?: continue
                val id = row.optString("id").trim()
                if (id.isBlank()) continue
                // Curated ids that are not in the given pool are skipped.
                byKey[id]?.let { curatedItems += it }
                if (curatedItems.size >= limit) break
            }
        }

        // LinkedHashMap keeps insertion order, and putIfAbsent never displaces an earlier entry,
        // so curated items stay in front.
        val seen = LinkedHashMap<String, FireContentItem>()
        for (item in curatedItems) {
            seen[item.id] = item
        }
        for (item in buildPopularMovies(movieItems, limit)) {
            seen.putIfAbsent(item.id, item)
        }
        // Fill remaining slots with top-rated items.
        for (item in buildTopRatedMovies(movieItems, limit)) {
            seen.putIfAbsent(item.id, item)
        }
        return if (seen.isNotEmpty()) seen.values.take(limit) else movieItems.take(limit)
    }

    /**
     * Ordered by matchConfidence descending, with ties broken by title ignoring case.
     */
    internal fun buildPopularMovies(
        movieItems: List<FireContentItem>,
        limit: Int = 40
    ): List<FireContentItem> {
        if (movieItems.isEmpty()) return emptyList()
        return takeTop(
            items = movieItems,
            limit = limit,
            comparator = Comparator { a, b ->
                val byConfidence = b.matchConfidence.compareTo(a.matchConfidence)
                if (byConfidence != 0) byConfidence else a.title.compareTo(b.title, ignoreCase = true)
            }
        )
    }

    /**
     * Ordered by rating descending, then year descending, then title. Unparseable ratings and
     * years count as 0, so those items sink to the end.
     */
    internal fun buildTopRatedMovies(
        movieItems: List<FireContentItem>,
        limit: Int = 40
    ): List<FireContentItem> {
        if (movieItems.isEmpty()) return emptyList()
        return takeTop(
            items = movieItems,
            limit = limit,
            comparator = Comparator { a, b ->
                val byRating = parseRating(b.rating).compareTo(parseRating(a.rating))
                if (byRating != 0) return@Comparator byRating
                val byYear = parseYear(b.year).compareTo(parseYear(a.year))
                if (byYear != 0) return@Comparator byYear
                a.title.compareTo(b.title, ignoreCase = true)
            }
        )
    }

    internal fun buildTrendingTv(
        seriesItems: List<FireContentItem>,
        limit: Int = 40
    ): List<FireContentItem> {
        if (seriesItems.isEmpty()) return emptyList()
        return takeTop(
            items = seriesItems,
            limit = limit,
            comparator = Comparator { a, b ->
                val byConfidence = b.matchConfidence.compareTo(a.matchConfidence)
                if (byConfidence != 0) return@Comparator byConfidence
                // Compares the length of the runtimeOrSeasons text, not a number. For example,
                // 'Series' (6 characters) ranks ahead of 'Movie' (5).
                val bySeasons = b.runtimeOrSeasons.length.compareTo(a.runtimeOrSeasons.length)
                if (bySeasons != 0) return@Comparator bySeasons
                val byYear = parseYear(b.year).compareTo(parseYear(a.year))
                if (byYear != 0) return@Comparator byYear
                a.title.compareTo(b.title, ignoreCase = true)
            }
        )
    }

    internal fun buildPopularTv(
        seriesItems: List<FireContentItem>,
        limit: Int = 40
    ): List<FireContentItem> {
        if (seriesItems.isEmpty()) return emptyList()
        return takeTop(
            items = seriesItems,
            limit = limit,
            comparator = Comparator { a, b ->
                val byConfidence = b.matchConfidence.compareTo(a.matchConfidence)
                if (byConfidence != 0) byConfidence else a.title.compareTo(b.title, ignoreCase = true)
            }
        )
    }

    internal fun buildTopRatedTv(
        seriesItems: List<FireContentItem>,
        limit: Int = 40
    ): List<FireContentItem> {
        if (seriesItems.isEmpty()) return emptyList()
        return takeTop(
            items = seriesItems,
            limit = limit,
            comparator = Comparator { a, b ->
                val byRating = parseRating(b.rating).compareTo(parseRating(a.rating))
                if (byRating != 0) return@Comparator byRating
                val byYear = parseYear(b.year).compareTo(parseYear(a.year))
                if (byYear != 0) return@Comparator byYear
                a.title.compareTo(b.title, ignoreCase = true)
            }
        )
    }

    /**
     * Keeps a list of at most limit items, sorted by comparator, and inserts each item at its
     * binary-search position. With limit 3 and ratings [9, 7, 5], an 8 goes in at index 1, giving
     * [9, 8, 7, 5], and the 5 is removed. A 4 would land at index 3 and be skipped. The pool is
     * never fully sorted.
     */
    private fun takeTop(
        items: List<FireContentItem>,
        limit: Int,
        comparator: Comparator<FireContentItem>
    ): List<FireContentItem> {
        if (limit <= 0 || items.isEmpty()) return emptyList()
        // The initial capacity is at least 8, even for small limits.
        val bounded = ArrayList<FireContentItem>(max(8, limit))
        for (item in items) {
            if (bounded.isEmpty()) {
                bounded += item
                continue
            }
            // A negative binarySearch result encodes the insertion point as -(point) - 1.
            val insertAt = bounded.binarySearch(item, comparator).let { idx ->
                if (idx >= 0) idx else (-idx - 1)
            }
            if (insertAt < limit) {
                bounded.add(insertAt, item)
                if (bounded.size > limit) bounded.removeAt(bounded.lastIndex)
            } else if (bounded.size < limit) {
                bounded += item
            }
        }
        return bounded
    }

    /**
     * '7.8' gives 7.8; a blank value or text such as 'N/A' gives 0.
     */
    private fun parseRating(raw: String): Float {
        return raw.trim().toFloatOrNull() ?: 0f
    }

    /**
     * '2019' gives 2019; a blank value or text such as 'n/a' gives 0.
     */
    internal fun parseYear(raw: String): Int {
        return raw.trim().toIntOrNull() ?: 0
    }

    /**
     * Matches provider category names that contain any keyword, for example 'Action & Adventure'
     * for 'action'. Takes the first 20 distinct items from those categories in catalog order, and
     * returns null when nothing matches.
     */
    private fun buildGenreRow(
        rowType: FireRowType,
        title: String,
        allItems: List<FireContentItem>,
        categories: List<XtreamCategory>,
        keywords: List<String>
    ): FireRowSection? {
        if (allItems.isEmpty() || categories.isEmpty() || keywords.isEmpty()) return null
        val matchingCategoryIds = categories
            .filter { category ->
                val normalized = category.name.trim().lowercase()
                keywords.any { keyword -> normalized.contains(keyword.lowercase()) }
            }
            .map { it.id.trim() }
            .filter { it.isNotBlank() }
            .toSet()
        if (matchingCategoryIds.isEmpty()) return null
        val items = allItems
            .asSequence()
            .filter { it.categoryId.trim() in matchingCategoryIds }
            .distinctBy { it.id }
            .take(20)
            .toList()
        if (items.isEmpty()) return null
        return FireRowSection(rowType, title, items)
    }

    /**
     * Scores each provider category that has at least 3 distinct items and keeps the best
     * maxRows*2. These are rotated by day, duplicate titles and plain genre names are dropped, and
     * maxRows are taken. Their titles are then recorded as recent discovery history.
     */
    private fun buildProviderDiscoveryRows(
        rowType: FireRowType,
        categories: List<XtreamCategory>,
        byCategoryMap: Map<String, List<FireContentItem>>,
        maxRows: Int,
        interestProfile: InterestProfile,
        mode: FireBrowseMode
    ): List<FireRowSection> {
        if (byCategoryMap.isEmpty() || categories.isEmpty() || maxRows <= 0) return emptyList()
        val rotationSeed = discoveryRotationSeed()
        // Titles shown within the history TTL. providerDiscoveryScore subtracts 28 from each of
        // them.
        val recentTitles = recentDiscoveryTitles(mode)
        val blockedCategoryNames = setOf(
            "all", "movies", "movie", "tv", "tv series", "series", "favorites",
            "favorite", "watch later", "continue watching", "recommended"
        )

        return categories
            .asSequence()
            .mapNotNull { category ->
                val categoryId = category.id.trim()
                val title = category.name.trim()
                if (categoryId.isBlank() || title.isBlank()) return@mapNotNull null
                if (title.lowercase() in blockedCategoryNames) return@mapNotNull null
                val items = byCategoryMap[categoryId].orEmpty().distinctBy { it.id }
                if (items.size < 3) return@mapNotNull null
                val score = providerDiscoveryScore(
                    title = title,
                    items = items,
                    rotationSeed = rotationSeed,
                    interestProfile = interestProfile,
                    recentRows = recentTitles
                )
                Triple(score, title, items)
            }
            .sortedWith(compareByDescending<Triple<Int, String, List<FireContentItem>>> { it.first }.thenBy { it.second })
            .take(maxRows * 2)
            .toList()
            .map { (_, title, items) -> FireRowSection(rowType, title, items.take(60)) }
            .let { rotateRows(it) }
            .distinctBy { it.title.lowercase() }
            .filterNot { looksLikeDuplicateDiscoveryRow(it.title) }
            .take(maxRows)
            .also { rememberDiscoveryTitles(mode, it.map { row -> row.title }) }
    }

    /**
     * Affinity per category is +5 per continue-watching item, +3 per favorite and +2 per
     * watch-later item. Rows sort by affinity descending and keep provider order on ties. For
     * example, a category with one in-progress and one favorite item scores 8 and moves ahead of
     * categories scoring 0.
     */
    private fun buildAllCategoryRows(
        rowType: FireRowType,
        categories: List<XtreamCategory>,
        byCategoryMap: Map<String, List<FireContentItem>>,
        continueWatching: List<FireContentItem> = emptyList(),
        favorites: List<FireContentItem> = emptyList(),
        watchLater: List<FireContentItem> = emptyList(),
        minItems: Int = 1,
        initialRowSize: Int = 20
    ): List<FireRowSection> {
        if (byCategoryMap.isEmpty() || categories.isEmpty()) return emptyList()
        val blockedCategoryNames = setOf(
            "all", "movies", "movie", "tv", "tv series", "series", "favorites",
            "favorite", "watch later", "continue watching", "recommended"
        )
        val categoryAffinity = mutableMapOf<String, Int>().apply {
            continueWatching.forEach {
                val id = it.categoryId.trim()
                if (id.isNotBlank()) this[id] = (this[id] ?: 0) + 5
            }
            favorites.forEach {
                val id = it.categoryId.trim()
                if (id.isNotBlank()) this[id] = (this[id] ?: 0) + 3
            }
            watchLater.forEach {
                val id = it.categoryId.trim()
                if (id.isNotBlank()) this[id] = (this[id] ?: 0) + 2
            }
        }
        return categories.mapIndexedNotNull { idx, category ->
            val categoryId = category.id.trim()
            val title = category.name.trim()
            if (categoryId.isBlank() || title.isBlank()) return@mapIndexedNotNull null
            if (title.lowercase() in blockedCategoryNames) return@mapIndexedNotNull null
            val items = byCategoryMap[categoryId]?.distinctBy { it.id } ?: return@mapIndexedNotNull null
            if (items.size < minItems) return@mapIndexedNotNull null
            // Ids are sorted as strings, so '99' comes before '100'. The first initialRowSize
            // items form the row.
            val sorted = items.sortedByDescending { it.id }
            val affinity = categoryAffinity[categoryId] ?: 0
            // The row keeps its categoryId, which is the key hydrateCategoryRow filters by.
            Triple(affinity, idx, FireRowSection(rowType, title, sorted.take(initialRowSize), categoryId))
        }
            .sortedWith(compareByDescending<Triple<Int, Int, FireRowSection>> { it.first }.thenBy { it.second })
            .map { it.third }
            .distinctBy { it.title.lowercase() }
    }

    /**
     * Builds 'Because You Like' rows only for categories with at least 6 distinct items and a
     * positive interest weight. Items are ranked by rankDiscoveryItems, and rows are ordered by
     * weight, then title. At most maxRows are kept, then rotated by day.
     */
    private fun buildSuggestedRows(
        mode: FireBrowseMode,
        byCategoryMap: Map<String, List<FireContentItem>>,
        categories: List<XtreamCategory>,
        interestProfile: InterestProfile,
        maxRows: Int
    ): List<FireRowSection> {
        if (byCategoryMap.isEmpty() || categories.isEmpty() || maxRows <= 0) return emptyList()
        val blockedNames = setOf(
            "favorites", "watch later", "continue watching", "recommended",
            "movies", "movie", "tv", "series", "all"
        )
        return categories
            .asSequence()
            .mapNotNull { category ->
                val categoryId = category.id.trim()
                val title = category.name.trim()
                if (categoryId.isBlank() || title.isBlank()) return@mapNotNull null
                if (title.lowercase() in blockedNames) return@mapNotNull null
                val items = byCategoryMap[categoryId].orEmpty().distinctBy { it.id }
                if (items.size < 6) return@mapNotNull null
                val categoryScore = interestProfile.categoryWeights[categoryId] ?: 0
                if (categoryScore <= 0) return@mapNotNull null
                val ranked = rankDiscoveryItems(items, interestProfile, if (mode == FireBrowseMode.MOVIES) FireContentType.MOVIE else FireContentType.SERIES)
                if (ranked.isEmpty()) return@mapNotNull null
                Triple(categoryScore, title, ranked)
            }
            .sortedWith(compareByDescending<Triple<Int, String, List<FireContentItem>>> { it.first }.thenBy { it.second })
            .take(maxRows)
            .toList()
            .map { (_, title, items) ->
                FireRowSection(
                    if (mode == FireBrowseMode.MOVIES) FireRowType.MOVIE_GENRES else FireRowType.TV_GENRES,
                    "Because You Like $title",
                    items.take(20)
                )
            }
            .let { rotateRows(it) }
    }

    // Seed changes every six hours and with the day of the year.
    private fun discoveryRotationSeed(): Int {
        // Counts six-hour blocks since the epoch, narrowed to Int, and XORs in the day of the
        // year. The seed therefore changes every six hours.
        val dayStamp = (System.currentTimeMillis() / (6L * 60L * 60L * 1000L)).toInt()
        return LocalDate.now().dayOfYear xor dayStamp
    }

    /**
     * A 'Christmas Classics' row with 45 items, category weight 3, 2 favorites and no recent
     * showing scores 45 + 20 + 10 + min(60, 15) + min(20, 10) = 100. A 0 to 31 term from the title
     * hash and seed is then added. If it had been shown within the history TTL, it would lose 28.
     */
    private fun providerDiscoveryScore(
        title: String,
        items: List<FireContentItem>,
        rotationSeed: Int,
        interestProfile: InterestProfile,
        recentRows: Set<String>
    ): Int {
        val normalized = title.lowercase()
        var score = items.size.coerceAtMost(60)
        if ("hallmark" in normalized) score += 35
        if ("christmas" in normalized) score += 20
        if ("western" in normalized) score += 16
        if ("romance" in normalized) score += 14
        if ("crime" in normalized) score += 14
        if ("lifetime" in normalized) score += 12
        if ("family" in normalized) score += 12
        if ("documentary" in normalized) score += 10
        if ("classic" in normalized) score += 10
        if ("sci-fi" in normalized || "scifi" in normalized) score += 10
        // The category is read from the first item, since every item in the list comes from the
        // same category.
        val categoryId = items.firstOrNull()?.categoryId?.trim()
        val categoryWeight = categoryId?.let { interestProfile.categoryWeights[it] } ?: 0
        score += min(60, categoryWeight * 5)
        score += min(20, items.count { it.id in interestProfile.favoriteIds } * 5)
        score += min(16, items.count { it.id in interestProfile.watchLaterIds } * 4)
        if (normalized in recentRows) score -= 28
        // 'and 31' keeps this term within 0..31, whatever sign abs leaves.
        score += abs(normalized.hashCode() xor rotationSeed) and 31
        return score
    }

    /**
     * Checks exact names only, so 'Action Movies' is not treated as a duplicate.
     */
    private fun looksLikeDuplicateDiscoveryRow(title: String): Boolean {
        val normalized = title.lowercase()
        return normalized == "drama" ||
            normalized == "comedy" ||
            normalized == "action" ||
            normalized == "tv series" ||
            normalized == "movies"
    }
        /**
         * One lock per catalog: loads of the same catalog run one at a time, while movies and
         * series can load in parallel.
         */
        private val moviesLock = Object()
        private val seriesLock = Object()

    /**
     * Titles are lowercased so the comparison in providerDiscoveryScore ignores case.
     */
    private fun recentDiscoveryTitles(mode: FireBrowseMode): Set<String> {
        return mediaCache.readIdList(
            key = discoveryHistoryKey(mode),
            ttlMs = DISCOVERY_HISTORY_TTL_MS,
        ).map { it.lowercase() }.toSet()
    }

    /**
     * History [a, b] plus new titles [c, a] gives [c, a, b], cut to 16 entries.
     */
    private fun rememberDiscoveryTitles(mode: FireBrowseMode, titles: List<String>) {
        if (titles.isEmpty()) return
        val existing = mediaCache.readIdList(
            key = discoveryHistoryKey(mode),
            ttlMs = DISCOVERY_HISTORY_TTL_MS,
        ).map { it.lowercase() }
        // New titles first, then older ones; duplicates keep their first position.
        val merged = buildList {
            titles.mapTo(this) { it.lowercase() }
            addAll(existing)
        }.toLinkedSet().take(DISCOVERY_HISTORY_MAX_ITEMS)
        mediaCache.writeIdList(
            key = discoveryHistoryKey(mode),
            ids = merged,
            ttlMs = DISCOVERY_HISTORY_TTL_MS,
        )
    }

    private fun discoveryHistoryKey(mode: FireBrowseMode): String = when (mode) {
        FireBrowseMode.MOVIES -> DISCOVERY_RECENT_MOVIES_KEY
        FireBrowseMode.TV -> DISCOVERY_RECENT_TV_KEY
    }

        /**
         * Runs under moviesLock and returns null when a credential is blank or the fetch yields
         * nothing. If last-known disk items exist, it returns them without a network call.
         * Otherwise it fetches up to 5000 streams, saves them with their categories (empty if that
         * call fails), and fills moviesItemsMemCache.
         */
        internal fun loadMoviesFromProvider(): List<com.obrivio.tv.data.VodItem>? = synchronized(moviesLock) {
                val baseUrl = prefs.baseUrl.trim()
                val user = prefs.username.trim()
                val pass = prefs.password.trim()
                if (baseUrl.isBlank() || user.isBlank() || pass.isBlank()) return null
                val cached = cacheStore.loadLastKnown("movies")
                val items = cached?.items.orEmpty()
                if (items.isNotEmpty()) return items
                val client = XtreamClient(baseUrl, user, pass)
        val result = client.getVodStreams(limit = 5000)
                // getOrDefault turns a failed result into an empty list, which then returns null.
                val remoteItems = result.getOrDefault(emptyList())
                if (remoteItems.isEmpty()) return null
        val catResult = client.getVodCategories()
                val remoteCats = catResult.getOrDefault(emptyList())
                cacheStore.save("movies", remoteCats, remoteItems)
                // Keep the fetched items in memory for this session.
                moviesItemsMemCache = remoteItems
                return remoteItems
            }

        /**
         * Same flow as loadMoviesFromProvider, for series and under seriesLock.
         */
        internal fun loadSeriesFromProvider(): List<com.obrivio.tv.data.VodItem>? = synchronized(seriesLock) {
                val baseUrl = prefs.baseUrl.trim()
                val user = prefs.username.trim()
                val pass = prefs.password.trim()
                if (baseUrl.isBlank() || user.isBlank() || pass.isBlank()) return null
                val cached = cacheStore.loadLastKnown("series")
                val items = cached?.items.orEmpty()
                if (items.isNotEmpty()) return items
                val client = XtreamClient(baseUrl, user, pass)
        val result = client.getSeries(limit = 5000)
                val remoteItems = result.getOrDefault(emptyList())
                if (remoteItems.isEmpty()) return null
        val catResult = client.getSeriesCategories()
                val remoteCats = catResult.getOrDefault(emptyList())
                cacheStore.save("series", remoteCats, remoteItems)
                // Keep the fetched items in memory for this session.
                seriesItemsMemCache = remoteItems
                return remoteItems
            }

        /**
         * Background pre-warm: loads the catalog of the mode opposite to [currentMode].
         */
        suspend fun warmOtherModeCache(currentMode: FireBrowseMode) {
                // Clears the other mode's memory list first. The list is refilled only if the
                // loader performs a network fetch; otherwise later readers fall back to the disk
                // cache.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        when (currentMode) {
                                FireBrowseMode.MOVIES -> { seriesItemsMemCache = emptyList(); loadSeriesFromProvider() }
                                FireBrowseMode.TV     -> { moviesItemsMemCache = emptyList(); loadMoviesFromProvider() }
                            }
                    }
            }

    /** Returns categoryId → categoryName mapping from cached catalog data. */
    fun getCategoryNames(mode: FireBrowseMode): Map<String, String> {
        val kind = when (mode) {
            FireBrowseMode.MOVIES -> "movies"
            FireBrowseMode.TV -> "series"
        }
        // Keys and names are trimmed. Returns an empty map when no catalog is cached.
        val cached = cacheStore.loadLastKnown(kind) ?: return emptyMap()
        return cached.categories.associate { it.id.trim() to it.name.trim() }
    }

    /** Hydrate a single category row on-demand from cached data. */
    fun hydrateCategoryRow(mode: FireBrowseMode, categoryId: String, initialSize: Int = 20): List<FireContentItem> {
        val kind = when (mode) {
            FireBrowseMode.MOVIES -> "movies"
            FireBrowseMode.TV -> "series"
        }
        val contentType = when (mode) {
            FireBrowseMode.MOVIES -> FireContentType.MOVIE
            FireBrowseMode.TV -> FireContentType.SERIES
        }
        // Takes the first initialSize items of the category from the last-known catalog, then
        // enriches them and marks watched ones. Returns an empty list when nothing is cached.
        val cached = cacheStore.loadLastKnown(kind) ?: return emptyList()
        val items = cached.items.asSequence()
            .filter { it.categoryId.trim() == categoryId.trim() }
            .take(initialSize)
            .map { it.toFireItem(contentType) }
            .toList()
        return annotateWatchState(mergeCachedEnrichment(items))
    }

    /** Check if provider catalog has updates on lightweight categories endpoint. */
    suspend fun hasProviderCatalogChanged(mode: FireBrowseMode): Boolean {
        // Compares the cached and remote category lists as 'id:name' entries joined with '|'. No
        // cache gives true, while an empty or failed remote response gives false, so network
        // errors never report a change. A reordering of the same categories also counts as a
        // change.
        return withContext(Dispatchers.IO) {
            val baseUrl = prefs.baseUrl.trim()
            val user = prefs.username.trim()
            val pass = prefs.password.trim()
            if (baseUrl.isBlank() || user.isBlank() || pass.isBlank()) return@withContext false

            val kind = when (mode) {
                FireBrowseMode.MOVIES -> "movies"
                FireBrowseMode.TV -> "series"
            }
            val cached = cacheStore.loadLastKnown(kind) ?: return@withContext true
            val client = XtreamClient(baseUrl, user, pass)
            val remoteCats = when (mode) {
                FireBrowseMode.MOVIES -> client.getVodCategories().getOrDefault(emptyList())
                FireBrowseMode.TV -> client.getSeriesCategories().getOrDefault(emptyList())
            }
            if (remoteCats.isEmpty()) return@withContext false

            val cachedSig = cached.categories.joinToString("|") { c -> "${c.id}:${c.name}" }
            val remoteSig = remoteCats.joinToString("|") { c -> "${c.id}:${c.name}" }
            cachedSig != remoteSig
        }
    }

    /** Touch cache timestamp so loadLastKnown doesn't treat it as expired. */
    fun touchCatalogCache(mode: FireBrowseMode) {
        val kind = when (mode) {
            FireBrowseMode.MOVIES -> "movies"
            FireBrowseMode.TV -> "series"
        }
        // Does nothing when no catalog is cached.
        val cached = cacheStore.loadLastKnown(kind) ?: return
        cacheStore.save(kind, cached.categories, cached.items)
    }

    /** Fetch the full catalog of a mode. */
    suspend fun fetchFullCatalog(mode: FireBrowseMode): List<FireContentItem> {
        // Goes through the provider loader, so it returns the disk catalog when one exists. Items
        // are converted but not enriched or watch-annotated.
        return withContext(Dispatchers.IO) {
            val contentType = when (mode) {
                FireBrowseMode.MOVIES -> FireContentType.MOVIE
                FireBrowseMode.TV -> FireContentType.SERIES
            }
            val items = when (mode) {
                FireBrowseMode.MOVIES -> loadMoviesFromProvider()
                FireBrowseMode.TV -> loadSeriesFromProvider()
            }.orEmpty()
            items.map { item -> item.toFireItem(contentType) }
        }
    }

    /**
     * Delegates to the single-argument prefetchNextPage on the IO dispatcher.
     */
    suspend fun prefetchNextPage(
        row: FireRowSection,
        currentIndexInRow: Int
    ): List<FireContentItem> {
        return withContext(Dispatchers.IO) {
            prefetchNextPage(row)
        }
    }

    /**
     * Filters up to 30 SeriesNewStore alerts to followed series that are already available. The
     * overview is replaced with the alert message when that message is not blank, and at most 20
     * distinct series are kept.
     */
    internal fun buildNewEpisodes(seriesItems: List<FireContentItem>): List<FireContentItem> {
        if (seriesItems.isEmpty()) return emptyList()

        val tracked = prefs.seriesFollowedIds.toSet()
        if (tracked.isEmpty()) return emptyList()

        val seriesById = seriesItems.associateBy { it.id }
        return seriesNewStore.getAlerts(limit = 30)
            .asSequence()
            .filter { tracked.contains(it.seriesId) }
            .filterNot { it.notAvailableYet }
            .mapNotNull { alert ->
                val item = seriesById[alert.seriesId] ?: return@mapNotNull null
                item.copy(
                    overview = alert.message.ifBlank { item.overview },
                    sourceOverview = alert.message.ifBlank { item.sourceOverview },
                )
            }
            .distinctBy { it.id }
            .take(ROW_LIMIT)
            .toList()
    }

    /**
     * Pairs each followed series with its cached season air state from TmdbLookup, using the
     * stored read token. An item is kept when it is watched, its season is complete, or it is
     * coming soon. Coming-soon items sort first, then the rest by sourceModifiedAt ascending, and
     * the overview becomes a status text.
     */
    internal fun buildTrackedSeries(seriesItems: List<FireContentItem>): List<FireContentItem> {
        if (seriesItems.isEmpty()) return emptyList()

        val tracked = prefs.seriesFollowedIds.toSet()
        if (tracked.isEmpty()) return emptyList()

        val bearer = prefs.tmdbReadToken.trim()

        return seriesItems.asSequence()
            .filter { tracked.contains(it.id) }
            .map { item ->
                Pair(item, TmdbLookup.cachedSeasonAirDate(appContext, bearer, item))
            }
            .filterNot { (item, cached) ->
                !item.isWatched && !cached.isCompleteSeason && !cached.isComingSoon
            }
            .sortedWith(
                compareByDescending<Pair<FireContentItem, TmdbLookup.SeasonAirState>> {
                    it.second.isComingSoon
                }.thenBy {
                    it.first.sourceModifiedAt
                }
            )
            .map { (item, cached) ->
                when {
                    cached.isComingSoon -> item.copy(
                        overview = "Coming in ${cached.comingSoonLabel}",
                        sourceOverview = "Coming in ${cached.comingSoonLabel}",
                    )
                    cached.isCompleteSeason -> item.copy(
                        overview = "Rewatch available",
                        sourceOverview = "Rewatch available",
                    )
                    else -> item
                }
            }
            .take(ROW_LIMIT)
            .toList()
    }

    // Puts the airing status line into the overview and pairs the item with its tracking score.
    private fun trackedSeriesWithStatus(
        repository: FireProviderRepository,
        token: String,
        item: FireContentItem
    ): Pair<FireContentItem, Int> {
        // Status strings map case-insensitively to short labels; unknown values pass through
        // unchanged and a blank value becomes 'Tracked'. For example, status 'Returning Series'
        // with a next air date gives the overview 'Returning • Next: ' followed by that date, and
        // a score of 340.
        val info = repository.resolveTrackedInfo(item.tmdbId, token)
        val status = info?.status?.trim().orEmpty()
        val displayStatus = when {
            status.equals("returning series", ignoreCase = true) -> "Returning"
            status.equals("in production", ignoreCase = true) -> "In Production"
            status.equals("planned", ignoreCase = true) -> "Planned"
            status.equals("ended", ignoreCase = true) -> "Ended"
            status.equals("canceled", ignoreCase = true) || status.equals("cancelled", ignoreCase = true) -> "Canceled"
            else -> status
        }.ifBlank { "Tracked" }
        val nextAirText = info?.nextAirDate?.takeIf { it.isNotBlank() }?.let { "Next: $it" }
        val infoLine = listOf(displayStatus, nextAirText.orEmpty()).filter { it.isNotBlank() }.joinToString(" • ")
        val enrichedOverview = infoLine.ifBlank { item.overview }
        val enriched = item.copy(
            overview = enrichedOverview,
            sourceOverview = infoLine.ifBlank { item.sourceOverview }
        )
        val score = repository.trackedScore(status, info?.nextAirDate)
        return enriched to score
    }

    /**
     * Matches only overviews that are exactly one of these words, after lowercasing.
     */
    private fun isEndedSeries(pair: Pair<FireContentItem, Int>): Boolean {
        val overview = pair.first.overview.lowercase(Locale.ROOT)
        return overview == "ended" || overview == "canceled" || overview == "cancelled"
    }

    private fun trackedFirstItem(pair: Pair<FireContentItem, Int>): FireContentItem {
        return pair.first
    }

    /**
     * Scores each series from two sources. Progress: the record at position i among the 200 most
     * recent adds max(1, 220 - i), so the newest adds 220. History: the i-th series entry among
     * the last 800 adds max(1, 120 - i), plus 30 if completed or 16 if not. A series with progress
     * that is not marked watched gains 24, and the top 20 are returned.
     */
    fun buildFrequentlyWatchedSeries(seriesItems: List<FireContentItem>): List<FireContentItem> {
        if (seriesItems.isEmpty()) return emptyList()
        val seriesById = seriesItems.associateBy { it.id }
        val progressOrder = progressStore.listRecent(progressStore.getActiveProfileId(), limit = 200)
        val progressScores = LinkedHashMap<String, Int>()
        progressOrder.forEachIndexed { index, item ->
            val seriesId = item.seriesId?.trim().orEmpty().ifBlank { item.episodeId?.trim().orEmpty() }
            if (seriesId.isNotBlank() && seriesById.containsKey(seriesId)) {
                progressScores[seriesId] = (progressScores[seriesId] ?: 0) + max(1, 220 - index)
            }
        }

        val historyScores = LinkedHashMap<String, Int>()
        watchTrackingStore.getHistory(limit = 800)
            .asSequence()
            .filter { it.type.equals("series", ignoreCase = true) }
            .forEachIndexed { index, item ->
                val seriesId = item.contentKey.substringAfter("xtream:series:", "")
                    .substringBefore(":")
                    .trim()
                if (seriesId.isNotBlank() && seriesById.containsKey(seriesId)) {
                    val recencyWeight = max(1, 120 - index)
                    val completionWeight = if (item.completedAt != null) 30 else 16
                    historyScores[seriesId] = (historyScores[seriesId] ?: 0) + recencyWeight + completionWeight
                }
            }

        return seriesById.keys
            .asSequence()
            .mapNotNull { seriesId ->
                val progressScore = progressScores[seriesId] ?: 0
                val historyScore = historyScores[seriesId] ?: 0
                val item = seriesById[seriesId] ?: return@mapNotNull null
                val bonus = if (progressScores.containsKey(seriesId) && !item.isWatched) 24 else 0
                val score = progressScore + historyScore + bonus
                if (score <= 0) return@mapNotNull null
                item to score
            }
            .sortedByDescending { it.second }
            .map { it.first }
            .distinctBy { it.id }
            .take(20)
            .toList()
    }

    /**
     * For example, 'in production' with a next air date gives 260, while 'ended' gives -1000, or
     * -960 with a date.
     */
    private fun trackedScore(status: String, nextAirDate: String?): Int {
        val base = when (status.lowercase(Locale.ROOT)) {
            "returning series" -> 300
            "in production" -> 220
            "planned" -> 120
            "ended" -> -1000
            "canceled", "cancelled" -> -1000
            else -> 80
        }
        return if (!nextAirDate.isNullOrBlank()) base + 40 else base
    }

    // Looks up airing info remotely when a token is present; otherwise, or when the lookup fails,
    // falls back to the cached status.
    private fun resolveTrackedInfo(tmdbId: String, token: String): TmdbClient.TvAiringInfo? {
        // With a token, a successful remote lookup overwrites both cached prefs values and is
        // returned. Otherwise the cached values are returned, or null when both are blank.
        val key = tmdbId.trim()
        if (key.isBlank()) return null
        val cachedStatus = trackStatusPrefs.getString(key, null)?.trim().orEmpty()
        val cachedNext = trackStatusPrefs.getString("${key}_next_air", null)?.trim().orEmpty()
        if (token.isBlank()) {
            if (cachedStatus.isBlank() && cachedNext.isBlank()) return null
            return TmdbClient.TvAiringInfo(
                tmdbId = key,
                status = cachedStatus,
                nextAirDate = cachedNext.takeIf { it.isNotBlank() },
                nextEpisode = null,
                nextAirYmd = null
            )
        }
        // runCatching makes network or parsing errors fall back to the cached values.
        val remote = runCatching { TmdbClient(token).getTvAiringInfo(key) }.getOrNull()
        if (remote != null) {
            trackStatusPrefs.edit()
                .putString(key, remote.status)
                .putString("${key}_next_air", remote.nextAirDate.orEmpty())
                .apply()
            return remote
        }
        if (cachedStatus.isBlank() && cachedNext.isBlank()) return null
        return TmdbClient.TvAiringInfo(
            tmdbId = key,
            status = cachedStatus,
            nextAirDate = cachedNext.takeIf { it.isNotBlank() },
            nextEpisode = null,
            nextAirYmd = null
        )
    }

    /**
     * Seeds are up to 20 distinct library items of the catalog's type, taken from favorites, watch
     * later, then continue watching; with no seeds it returns nothing. Non-seed items are ranked
     * by rankDiscoveryItems plus an extra score: 12 per seed in the same category, 16 if followed,
     * 6 if any seed shares the category, 8 for a shared keyword. For example, an item in a
     * category holding 2 seeds gets 30 extra. The top 40 are kept.
     */
    internal fun buildRecommended(
        mode: FireBrowseMode,
        movieItems: List<FireContentItem>,
        seriesItems: List<FireContentItem>,
        favorites: List<FireContentItem>,
        watchLater: List<FireContentItem>,
        continueWatching: List<FireContentItem>,
        interestProfile: InterestProfile
    ): List<FireContentItem> {
        val catalog = when (mode) {
            FireBrowseMode.MOVIES -> movieItems
            FireBrowseMode.TV -> seriesItems
        }
        if (catalog.isEmpty()) return emptyList()
        // The catalog's first item decides the type, so seeds of the other type are dropped.
        val seedPool = (favorites + watchLater + continueWatching)
            .filter { it.type == catalog.first().type }
            .distinctBy { it.id }
            .take(20)
        if (seedPool.isEmpty()) return emptyList()
        val seedCategories = seedPool
            .map { it.categoryId.trim() }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
        val followedSeries = interestProfile.followedSeriesIds
        val seedIds = seedPool.map { it.id }.toHashSet()
        return rankDiscoveryItems(
            pool = catalog.asSequence().filterNot { seedIds.contains(it.id) }.toList(),
            interestProfile = interestProfile,
            preferredType = catalog.first().type
        ) { item ->
            var score = 0
            val categoryMatch = seedCategories[item.categoryId.trim()]?.times(12) ?: 0
            score += categoryMatch
            if (followedSeries.contains(item.id)) score += 16
            if (seedPool.any { it.categoryId.isNotBlank() && it.categoryId == item.categoryId }) score += 6
            if (sharesSeedKeywords(item, seedPool)) score += 8
            score
        }.take(40)
    }

    /**
     * Each item's score is category weight × 10, +18 favorite, +28 classic, +12 watch later, +10
     * continue, +16 followed, +8 at confidence ≥ 0.85 and another +4 at ≥ 0.65. Keyword matches,
     * year/25 for movies, +2 if not recently played and extraScore are added on top. Only positive
     * scores survive, and ties sort by year descending, then title.
     */
    private fun rankDiscoveryItems(
        pool: List<FireContentItem>,
        interestProfile: InterestProfile,
        preferredType: FireContentType?,
        extraScore: (FireContentItem) -> Int = { 0 }
    ): List<FireContentItem> {
        if (pool.isEmpty()) return emptyList()
        return pool.asSequence()
            .map { item ->
                var score = 0
                score += (interestProfile.categoryWeights[item.categoryId.trim()] ?: 0) * 10
                if (interestProfile.favoriteIds.contains(item.id)) score += 18
                if (interestProfile.classicIds.contains(item.id)) score += 28
                if (interestProfile.watchLaterIds.contains(item.id)) score += 12
                if (interestProfile.continueIds.contains(item.id)) score += 10
                if (interestProfile.followedSeriesIds.contains(item.id)) score += 16
                if (item.matchConfidence >= 0.85) score += 8
                if (item.matchConfidence >= 0.65) score += 4
                score += keywordMatchScore(item, interestProfile.keywordWeights)
                if (preferredType == FireContentType.MOVIE) {
                    // Year 2020 adds 80 and a blank year adds 0, so newer movies lean ahead.
                    score += (parseYear(item.year).coerceAtLeast(0) / 25)
                }
                // This +2 keeps most items positive even with no other signal.
                if (!interestProfile.recentIds.contains(item.id)) score += 2
                score += extraScore(item)
                item to score
            }
            .filter { it.second > 0 }
            .sortedWith(
                compareByDescending<Pair<FireContentItem, Int>> { it.second }
                    .thenByDescending { parseYear(it.first.year) }
                    .thenBy { it.first.title }
            )
            .map { it.first }
            .toList()
    }

    internal fun buildInterestProfile(
        favorites: List<FireContentItem>,
        classics: List<FireContentItem>,
        watchLater: List<FireContentItem>,
        continueWatching: List<FireContentItem>,
        movieItems: List<FireContentItem>,
        seriesItems: List<FireContentItem>
    ): InterestProfile {
        // Seeds are ordered classics, favorites, watch later, then continue watching, deduplicated
        // by type and id. A classic that is also a favorite counts once, at its classic position.
        val seeds = (classics + favorites + watchLater + continueWatching)
            .distinctBy { "${it.type}:${it.id}" }

        // Earlier seeds weigh more; the weight decays with position down to a floor of 1.
        val categoryWeights = linkedMapOf<String, Int>()
        seeds.forEachIndexed { index, item ->
            val weight = Math.max(1, 8 - index.coerceAtMost(6))
            val category = item.categoryId.trim()
            if (category.isNotBlank()) {
                categoryWeights[category] = (categoryWeights[category] ?: 0) + weight
            }
        }

        val keywordWeights = linkedMapOf<String, Int>()
        seeds.forEachIndexed { index, item ->
            val weight = Math.max(1, 6 - index.coerceAtMost(5))
            for (keyword in extractInterestKeywords(item.title, item.overview)) {
                keywordWeights[keyword] = (keywordWeights[keyword] ?: 0) + weight
            }
        }

        // Ids from the 40 most recent progress records, preferring the movie id, then the series
        // id, then the episode id.
        val recentKeys = progressStore.listRecent(progressStore.activeProfileId, 40)
            .mapNotNull { it.movieId ?: it.seriesId ?: it.episodeId }
            .toSet()
        val favoriteIds = favorites.map { it.id }.toSet()
        val classicIds = classics.map { it.id }.toSet()
        val watchLaterIds = watchLater.map { it.id }.toSet()
        val continueIds = continueWatching.map { it.id }.toSet()
        val followedSeriesIds = prefs.seriesFollowedIds.toSet()

        // Without any seeds, fall back to the categories of the first catalogue items.
        if (categoryWeights.isEmpty()) {
            // With no library at all, each category among the first 20 movies and first 20 series
            // gets +1 per item.
            for (item in movieItems.take(20) + seriesItems.take(20)) {
                val category = item.categoryId.trim()
                if (category.isNotBlank()) {
                    categoryWeights[category] = (categoryWeights[category] ?: 0) + 1
                }
            }
        }

        return InterestProfile(
            categoryWeights,
            keywordWeights,
            recentKeys,
            favoriteIds,
            classicIds,
            watchLaterIds,
            continueIds,
            followedSeriesIds
        )
    }

    private fun extractInterestKeywords(title: String, overview: String): Set<String> {
        val stopWords = setOf(
            "the", "and", "with", "from", "that", "this", "into", "over", "about",
            "episode", "season", "movie", "series"
        )
        // 'The Dark Knight' with overview 'Batman returns' gives {dark, knight, batman, returns},
        // since words under four letters and stop words are removed. Only the first 20 kept tokens
        // count.
        return "$title $overview".lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9 ]"), " ")
            .split(Regex("\\s+"))
            .filter { it.length >= 4 && it !in stopWords }
            .take(20)
            .toSet()
    }

    /**
     * Each keyword found anywhere in the title or overview adds its weight, capped at 8. Matching
     * is by substring, so 'dark' also hits 'darkness'.
     */
    private fun keywordMatchScore(item: FireContentItem, weights: Map<String, Int>): Int {
        if (weights.isEmpty()) return 0
        val text = "${item.title} ${item.overview}".lowercase(Locale.ROOT)
        var score = 0
        for ((keyword, weight) in weights) {
            if (text.contains(keyword)) {
                score += Math.min(8, weight)
            }
        }
        return score
    }

    /**
     * True when the item shares any extracted keyword with at least one seed. Seed keywords are
     * recomputed for every seed on each call.
     */
    private fun sharesSeedKeywords(item: FireContentItem, seeds: List<FireContentItem>): Boolean {
        val keywords = extractInterestKeywords(item.title, item.overview)
        if (keywords.isEmpty()) return false
        return seeds.any { seed ->
            keywords.intersect(extractInterestKeywords(seed.title, seed.overview)).isNotEmpty()
        }
    }

    // Rotates the row order by the day of the year so the home screen varies daily.
    private fun rotateRows(rows: List<FireRowSection>): List<FireRowSection> {
        // With 4 rows on day 45 the offset is 1, so [A, B, C, D] becomes [B, C, D, A]. On day 44
        // the offset is 0 and the order is unchanged.
        if (rows.size >= 2) {
            val offset = LocalDate.now().dayOfYear % rows.size
            if (offset != 0) {
                return rows.drop(offset) + rows.take(offset)
            }
        }
        return rows
    }

    /**
     * Titles naming favorites or watch later pick a type. Other titles are split into tokens (on
     * spaces, '/' and '•', at least 3 characters, generic words removed), and items must contain a
     * token in their title, overview or runtimeOrSeasons. 'Top Rated Sci-Fi Movies' leaves only
     * 'sci-fi'; a title with no tokens keeps all typed items.
     */
    internal fun filterRowTopic(
        title: String,
        items: List<FireContentItem>,
        typeHint: FireContentType?
    ): List<FireContentItem> {
        val typed = if (typeHint != null) items.filter { it.type == typeHint } else items
        val normalized = title.lowercase(Locale.ROOT)
        return when {
            normalized.contains("movie favorites") -> typed.filter { it.type == FireContentType.MOVIE }
            normalized.contains("series favorites") -> typed.filter { it.type == FireContentType.SERIES }
            normalized.contains("movie watch later") -> typed.filter { it.type == FireContentType.MOVIE }
            normalized.contains("series watch later") -> typed.filter { it.type == FireContentType.SERIES }
            normalized.contains("continue watching") || normalized.contains("because you watched") -> typed
            else -> {
                val tokens = normalized.replace("/", " ")
                    .split(" ", "\u2022")
                    .map { it.trim() }
                    .filter {
                        it.length >= 3 &&
                            it !in setOf("top", "rated", "movies", "movie", "shows", "show", "series", "tv")
                    }
                if (tokens.isEmpty()) {
                    typed
                } else {
                    typed.filter { item ->
                        val haystack = "${item.title} ${item.overview} ${item.runtimeOrSeasons}"
                            .lowercase(Locale.ROOT)
                        tokens.any { haystack.contains(it) }
                    }
                }
            }
        }
    }

    // Snapshots are kept for 12 hours.
    private fun saveRowSnapshots(mode: FireBrowseMode, rows: List<FireRowSection>) {
        // An index list of row keys is written alongside each row's JSON, both with the row TTL.
        // prune is then called with both snapshot prefixes and a limit of 80.
        val keys = rows.map { rowSnapshotKey(mode, it) }
        mediaCache.writeIdList(rowSnapshotIndexKey(mode), keys, FireMediaCacheManager.TTL_ROWS_MS)
        for (row in rows) {
            mediaCache.writeString(rowSnapshotKey(mode, row), rowToJson(row).toString(), FireMediaCacheManager.TTL_ROWS_MS)
        }
        mediaCache.prune(listOf("row_snapshot_movies:", "row_snapshot_tv:"), 80)
    }

    private fun loadRowSnapshotState(
        mode: FireBrowseMode,
        providerStatus: FireProviderStatus
    ): FireHomeState? {
        // Reads the index, then each row. Rows whose entry is missing or fails to parse are
        // skipped, as are empty rows; returns null if nothing remains.
        val keys = mediaCache.readIdList(rowSnapshotIndexKey(mode), FireMediaCacheManager.TTL_ROWS_MS)
        if (keys.isEmpty()) return null
        val rows = keys.mapNotNull { key ->
            mediaCache.readString(key, FireMediaCacheManager.TTL_ROWS_MS)?.let { raw ->
                runCatching { jsonToRow(JSONObject(raw)) }.getOrNull()
            }
        }.filter { it.items.isNotEmpty() }
        if (rows.isEmpty()) return null
        return FireHomeState(mode, providerStatus, rows, rows.firstOrNull()?.items?.firstOrNull())
    }

    private fun rowSnapshotIndexKey(mode: FireBrowseMode): String {
        return if (mode == FireBrowseMode.MOVIES) "row_snapshot_movies:index" else "row_snapshot_tv:index"
    }

    private fun rowSnapshotKey(mode: FireBrowseMode, row: FireRowSection): String {
        val prefix = if (mode == FireBrowseMode.MOVIES) "row_snapshot_movies" else "row_snapshot_tv"
        // A FAVORITES row titled 'My Favorites' in movies mode gets the key
        // 'row_snapshot_movies:FAVORITES:my_favorites'. Two rows with the same type and slug share
        // one key.
        return "$prefix:${row.type.name}:${slug(row.title)}"
    }

    /**
     * Only type, title and items are stored; the row's categoryId is not.
     */
    private fun rowToJson(row: FireRowSection): JSONObject {
        return JSONObject().apply {
            put("type", row.type.name)
            put("title", row.title)
            put("items", JSONArray().apply {
                row.items.forEach { put(itemToJson(it)) }
            })
        }
    }

    private fun jsonToRow(obj: JSONObject): FireRowSection? {
        // An unknown type name or a blank title rejects the whole row. Items that fail jsonToItem
        // are skipped one by one.
        val type = runCatching { FireRowType.valueOf(obj.optString("type")) }.getOrNull() ?: return null
        val title = obj.optString("title").trim().takeIf { it.isNotBlank() } ?: return null
        val array = obj.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (index in 0 until array.length()) {
                val itemObj = array.optJSONObject(index) ?: continue
                jsonToItem(itemObj)?.let { add(it) }
            }
        }
        return FireRowSection(type, title, items)
    }

    /**
     * These key names must match the keys read in jsonToItem.
     */
    private fun itemToJson(item: FireContentItem): JSONObject {
        return JSONObject().apply {
            put("id", item.id)
            put("title", item.title)
            put("sourceTitle", item.sourceTitle)
            put("type", item.type.name)
            put("categoryId", item.categoryId)
            put("imageUrl", item.imageUrl)
            put("sourceImageUrl", item.sourceImageUrl)
            put("backdropUrl", item.backdropUrl)
            put("sourceBackdropUrl", item.sourceBackdropUrl)
            put("logoUrl", item.logoUrl)
            put("overview", item.overview)
            put("sourceOverview", item.sourceOverview)
            put("year", item.year)
            put("rating", item.rating)
            put("runtimeOrSeasons", item.runtimeOrSeasons)
            put("playableUrl", item.playableUrl)
            put("tmdbId", item.tmdbId)
            put("matchConfidence", item.matchConfidence)
            put("isWatched", item.isWatched)
        }
    }

    /**
     * A blank id or title, or an unknown type, drops the item. Missing source fields fall back to
     * their display counterparts; for example, an absent sourceImageUrl becomes imageUrl.
     */
    private fun jsonToItem(obj: JSONObject): FireContentItem? {
        val id = obj.optString("id").trim()
        val title = obj.optString("title").trim()
        val type = runCatching { FireContentType.valueOf(obj.optString("type")) }.getOrNull() ?: return null
        if (id.isBlank() || title.isBlank()) return null
        return FireContentItem(
            id = id,
            title = title,
            sourceTitle = obj.optString("sourceTitle").trim().ifBlank { title },
            type = type,
            categoryId = obj.optString("categoryId").trim(),
            imageUrl = obj.optString("imageUrl").trim(),
            sourceImageUrl = obj.optString("sourceImageUrl").trim().ifBlank {
                obj.optString("imageUrl").trim()
            },
            backdropUrl = obj.optString("backdropUrl").trim(),
            sourceBackdropUrl = obj.optString("sourceBackdropUrl").trim().ifBlank {
                obj.optString("backdropUrl").trim()
            },
            logoUrl = obj.optString("logoUrl").trim(),
            overview = obj.optString("overview").trim(),
            sourceOverview = obj.optString("sourceOverview").trim().ifBlank {
                obj.optString("overview").trim()
            },
            year = obj.optString("year").trim(),
            rating = obj.optString("rating").trim(),
            runtimeOrSeasons = obj.optString("runtimeOrSeasons").trim(),
            playableUrl = obj.optString("playableUrl").trim(),
            tmdbId = obj.optString("tmdbId").trim(),
            matchConfidence = obj.optDouble("matchConfidence", 0.0),
            isWatched = obj.optBoolean("isWatched", false)
        )
    }

    /**
     * 'Sci-Fi & Fantasy' becomes 'sci_fi_fantasy'. A title with no ASCII letters or digits becomes
     * 'row'.
     */
    private fun slug(value: String): String {
        val normalized = value.lowercase()
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
        return normalized.ifBlank { "row" }
    }

    private fun mapProviderStatus(status: FireProviderStatus): FireProviderStatus = status

    // Applies the cached TMDB fields (logos among them) to every row of a freshly built state.
    private fun hydrateLogos(state: FireHomeState): FireHomeState {
        // The snapshot is taken without the 'hero_' prefix argument; merging still reads
        // 'hero_<id>' keys from it.
        val snapshot = mediaCache.snapshotEnrichment()
        return state.copy(rows = state.rows.map { it.copy(items = mergeCachedEnrichment(it.items, snapshot)) })
    }

    /**
     * Offline is checked first, so missing credentials while offline still report OFFLINE.
     * Otherwise a blank base URL, username or password gives PROVIDER_ISSUE.
     */
    internal fun resolveProviderStatus(): FireProviderStatus {
        if (!isNetworkAvailable()) return FireProviderStatus.OFFLINE
        return if (
            prefs.baseUrl.trim().isBlank()
            || prefs.username.trim().isBlank()
            || prefs.password.trim().isBlank()
        ) {
            FireProviderStatus.PROVIDER_ISSUE
        } else {
            FireProviderStatus.ACTIVE
        }
    }

    /**
     * Saved ids keep their order from AppPreferences, and ids found in neither the given catalog
     * nor the disk catalog are dropped. Movies come before series.
     */
    internal fun buildFavorites(
        moviesCatalog: List<FireContentItem>,
        seriesCatalog: List<FireContentItem>
    ): List<FireContentItem> {
        val movieLookup = resolveCollectionMap("movies", moviesCatalog)
        val seriesLookup = resolveCollectionMap("series", seriesCatalog)
        val movies = prefs.movieFavoriteIds.mapNotNull { movieLookup[it] }
        val series = prefs.seriesFavoriteIds.mapNotNull { seriesLookup[it] }
        return movies + series
    }

    internal fun buildWatchLater(
        moviesCatalog: List<FireContentItem>,
        seriesCatalog: List<FireContentItem>
    ): List<FireContentItem> {
        // Same lookup as buildFavorites, applied to the watch-later id lists.
        val movieLookup = resolveCollectionMap("movies", moviesCatalog)
        val seriesLookup = resolveCollectionMap("series", seriesCatalog)
        val movies = prefs.movieWatchLaterIds.mapNotNull { movieLookup[it] }
        val series = prefs.seriesWatchLaterIds.mapNotNull { seriesLookup[it] }
        return movies + series
    }

    internal fun buildClassics(
        moviesCatalog: List<FireContentItem>,
        seriesCatalog: List<FireContentItem>
    ): List<FireContentItem> {
        val movieLookup = resolveCollectionMap("movies", moviesCatalog)
        val seriesLookup = resolveCollectionMap("series", seriesCatalog)
        val movies = prefs.movieClassicIds.mapNotNull { movieLookup[it] }
        val series = prefs.seriesClassicIds.mapNotNull { seriesLookup[it] }
        return movies + series
    }

    /**
     * Given items win over disk items with the same id. The disk catalog is converted, enriched
     * and watch-annotated on every call.
     */
    private fun resolveCollectionMap(
        mode: String,
        currentItems: List<FireContentItem>
    ): Map<String, FireContentItem> {
        val byId = LinkedHashMap<String, FireContentItem>()
        currentItems.forEach { byId[it.id] = it }
        val liveSnapshot = cacheStore.load(mode)
            ?: cacheStore.loadLastKnown(mode)
        val liveItems = liveSnapshot?.items
            .orEmpty()
            .map { vodItem ->
                vodItem.toFireItem(
                    if (mode.equals("series", ignoreCase = true)) FireContentType.SERIES else FireContentType.MOVIE
                )
            }
            .let { mergeCachedEnrichment(it) }
            .let { annotateWatchState(it) }
        liveItems.forEach { item -> byId.putIfAbsent(item.id, item) }
        return byId
    }

    /**
     * Only non-completed entries among the 40 most recent progress records are added, so finished
     * titles enter the dashboard only if they are saved to a list.
     */
    private fun buildCollectionIdSet(type: FireContentType): Set<String> {
        val out = HashSet<String>(256)
        when (type) {
            FireContentType.MOVIE -> {
                out.addAll(prefs.movieFavoriteIds)
                out.addAll(prefs.movieWatchLaterIds)
                out.addAll(prefs.movieClassicIds)
            }
            FireContentType.SERIES -> {
                out.addAll(prefs.seriesFavoriteIds)
                out.addAll(prefs.seriesWatchLaterIds)
                out.addAll(prefs.seriesClassicIds)
                out.addAll(prefs.seriesFollowedIds)
            }
            else -> Unit
        }
        progressStore.listRecent(progressStore.activeProfileId, 40).forEach { progress ->
            if (progress.completed) return@forEach
            progress.movieId?.trim()?.takeIf { it.isNotEmpty() }?.let { movieId ->
                if (type == FireContentType.MOVIE) out.add(movieId)
            }
            progress.seriesId?.trim()?.takeIf { it.isNotEmpty() }?.let { seriesId ->
                if (type == FireContentType.SERIES) out.add(seriesId)
            }
        }
        return out
    }

    internal fun buildContinueWatching(
        moviesCatalog: List<FireContentItem>,
        seriesCatalog: List<FireContentItem>
    ): List<FireContentItem> {
        // Progress on movie '5' at 10 minutes of 100 shows movie '5'. A finished record, or one
        // with zero position or duration, is skipped, as are items missing from the given
        // catalogs.
        val progress = progressStore.listRecent(progressStore.activeProfileId, CONTINUE_WATCHING_LIMIT)
        val moviesById = moviesCatalog.associateBy { it.id }
        val seriesById = seriesCatalog.associateBy { it.id }
        val out = ArrayList<FireContentItem>()
        val seen = HashSet<String>()
        progress.forEach { item ->
            if (item.completed || item.positionMs <= 0L || item.durationMs <= 0L) return@forEach
            val card = when {
                !item.movieId.isNullOrBlank() -> moviesById[item.movieId]
                else -> {
                    val seriesId = resolveContinueWatchingSeriesId(item) ?: return@forEach
                    seriesById[seriesId]
                }
            } ?: return@forEach
            // Keyed by type and id, so several episodes of one series add its card only once, at
            // its first record.
            val key = "${card.type}:${card.id}"
            if (seen.add(key)) out += card
        }
        return out
    }

    private fun resolveContinueWatchingSeriesId(progress: VodProgressStore.PlaybackProgress): String? {
        // With no seriesId and contentKey 'series:42:s1:e3', the result is '42'. A blank parse
        // gives null.
        progress.seriesId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // Fall back to the id embedded in a "series:<id>[:...]" content key
        val contentKeyRaw = progress.contentKey.trim()
        if (contentKeyRaw.startsWith("series:")) {
            val parsed = contentKeyRaw.removePrefix("series:")
                .substringBefore(':')
                .trim()
            if (parsed.isNotEmpty()) return parsed
        }
        return null
    }

    private fun isNetworkAvailable(): Boolean = NetCompat.isOnline(appContext)

    internal fun VodItem.toFireItem(type: FireContentType): FireContentItem {
        // A blank or missing extension defaults to 'mp4'. Only movies get a playable URL here;
        // series and live get ''.
        val ext = containerExtension?.trim().orEmpty().ifBlank { "mp4" }
        val playable = when (type) {
            FireContentType.MOVIE -> buildMovieUrl(id, ext)
            FireContentType.SERIES -> ""
            FireContentType.LIVE -> ""
        }
        // Strip provider prefixes, "XX |" and short tag prefixes, a trailing release year,
        // and collapse repeated whitespace.
        val cleanTitle = name
            .replace(PROVIDER_PREFIX_RE, "")
            .replace(Regex("^\\S+\\s*\\|\\s*"), "")
            .replace(Regex("^[A-Za-z]{2,6}[+#]?\\s*[-–—:]\\s*"), "")
            .replace(Regex("\\s*\\((19|20)\\d{2}\\)\\s*$"), "")
            .replace(Regex("\\s+(19|20)\\d{2}\\s*$"), "")
            .replace(Regex("\\s{2,}"), " ")
            .trim()
        // If the provider pattern leaves 'HD - Dune 2021' alone, the tag rule removes 'HD - ' and
        // the year rule removes ' 2021', giving 'Dune'. A name that cleans to blank keeps the raw
        // name. Year and rating start blank and are filled only by enrichment.
        return FireContentItem(
            id = id,
            title = cleanTitle.ifBlank { name },
            sourceTitle = cleanTitle.ifBlank { name },
            type = type,
            categoryId = categoryId,
            imageUrl = coverUrl.orEmpty(),
            sourceImageUrl = coverUrl.orEmpty(),
            backdropUrl = "",
            sourceBackdropUrl = "",
            logoUrl = "",
            overview = synopsis.orEmpty(),
            sourceOverview = synopsis.orEmpty(),
            year = "",
            rating = "",
            runtimeOrSeasons = if (type == FireContentType.SERIES) "Series" else "Movie",
            playableUrl = playable
        )
    }

    internal fun mergeCachedEnrichment(items: List<FireContentItem>): List<FireContentItem> {
        // Take one snapshot for the whole batch instead of a lookup per item.
        return mergeCachedEnrichment(items, mediaCache.snapshotEnrichment("hero_"))
    }

    // Applies a pre-fetched enrichment snapshot to a batch of items.
    internal fun mergeCachedEnrichment(
        items: List<FireContentItem>,
        snapshot: Map<String, String?>
    ): List<FireContentItem> {
        // Snapshot keys are 'hero_' plus the item id; values that are null or not JSON leave the
        // item unchanged. Each non-blank enriched field replaces the item's field, blank ones keep
        // the old value, and the source fields are never touched.
        if (items.isEmpty() || snapshot.isEmpty()) return items
        return items.map { item ->
            val json = snapshot["hero_${item.id}"] ?: return@map item
            val enrichment = runCatching { JSONObject(json) }.getOrNull() ?: return@map item
            // Cross-title guard: skip cached enrichment whose stored provider title shares
            // no significant word with this item's title.
            val storedProviderTitle = enrichment.optString("providerTitle")
                .takeIf { it.isNotBlank() }
            // A cached entry for 'The Office' applied to an item titled 'Parks and Recreation' is
            // rejected, because the two share no word longer than three letters.
            if (storedProviderTitle != null && !enrichmentTitlesMatch(storedProviderTitle, item.title)) {
                return@map item
            }
            item.copy(
                title = enrichment.optString("title").ifBlank { item.title },
                tmdbId = enrichment.optString("tmdbId").ifBlank { item.tmdbId },
                imageUrl = enrichment.optString("imageUrl").ifBlank { item.imageUrl },
                backdropUrl = enrichment.optString("backdropUrl").ifBlank { item.backdropUrl },
                logoUrl = enrichment.optString("logoUrl").ifBlank { item.logoUrl },
                overview = enrichment.optString("overview").ifBlank { item.overview },
                year = enrichment.optString("year").ifBlank { item.year },
                rating = enrichment.optString("rating").ifBlank { item.rating },
                runtimeOrSeasons = enrichment.optString("runtimeOrSeasons").ifBlank { item.runtimeOrSeasons },
                matchConfidence = enrichment.optDouble("matchConfidence", item.matchConfidence)
            )
        }
    }

    // Significant-token check: treat the provider title and the enriched title as compatible
    // when they share at least one significant word (len > 3). Used to reject enrichment
    // cached for a different title.
    private fun enrichmentTitlesMatch(a: String, b: String): Boolean {
        // Words of three letters or fewer are ignored, so a title like 'Up' yields no words and
        // always matches.
        fun significant(s: String): Set<String> = PROVIDER_PREFIX_RE.replace(s, "")
            .lowercase()
            .replace(Regex("[^a-z0-9 ]"), " ")
            .split(" ")
            .filter { it.length > 3 }
            .toSet()
        val sa = significant(a)
        val sb = significant(b)
        if (sa.isEmpty() || sb.isEmpty()) return true // not enough evidence to say they differ
        return sa.intersect(sb).isNotEmpty()
    }

    /**
     * Trailing slashes are removed from the base. Any blank credential or id yields an empty URL.
     */
    private fun buildMovieUrl(vodId: String, ext: String): String {
        val base = prefs.baseUrl.trim().trimEnd('/')
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        if (base.isBlank() || user.isBlank() || pass.isBlank() || vodId.isBlank()) return ""
        return "$base/movie/$user/$pass/$vodId.$ext"
    }

    // Derives the watched flag of each item from the persisted progress and watch tracking state.
    internal fun annotateWatchState(items: List<FireContentItem>): List<FireContentItem> {
        // Builds completed movie and series id sets from up to 2000 progress records of the active
        // profile, then applies them. Each call repeats this scan.
        if (items.isEmpty()) return items
        // Collect the sets of fully-watched ids once for the whole batch, then test
        // membership per item.
        val profileId = progressStore.getActiveProfileId()
        val allProgress = progressStore.listUpdatedSince(0L, profileId, 2000)
        val completedMovieIds = HashSet<String>()
        val completedSeriesIds = HashSet<String>()
        for (p in allProgress) {
            if (!p.completed) continue
            p.movieId?.trim()?.takeIf { it.isNotEmpty() }?.let { completedMovieIds.add(it) }
            p.seriesId?.trim()?.takeIf { it.isNotEmpty() }?.let { completedSeriesIds.add(it) }
            // Also derive the bare provider id from the canonical content key.
            val key = p.contentKey.trim()
            if (key.startsWith("movie:")) completedMovieIds.add(key.substringAfter("movie:").trim())
            if (key.startsWith("series:")) completedSeriesIds.add(key.substringAfter("series:").substringBefore(':').trim())
        }
        return annotateWatchState(items, completedMovieIds, completedSeriesIds)
    }

    // Applies pre-fetched completed-id sets to a batch of items, updating only items whose
    // watched flag changes.
    private fun annotateWatchState(
        items: List<FireContentItem>,
        completedMovieIds: Set<String>,
        completedSeriesIds: Set<String>
    ): List<FireContentItem> {
        if (items.isEmpty()) return items
        // Live items are never marked watched. A series is watched only when its trimmed id is in
        // the completed series set.
        return items.map { item ->
            val watched = when (item.type) {
                FireContentType.MOVIE -> isMovieWatched(item, completedMovieIds)
                FireContentType.SERIES -> completedSeriesIds.contains(item.id.trim())
                FireContentType.LIVE -> false
            }
            // Items whose flag does not change are returned as the same instance, not copied.
            if (item.isWatched == watched) item
            else item.copy(isWatched = watched)
        }
    }

    // Checks the trimmed item id against the completed set first, then the watch tracking
    // status for the canonical content key and the trimmed id.
    private fun isMovieWatched(item: FireContentItem, watchedMovieIds: Set<String>): Boolean {
        // A movie not already in the completed set costs up to two watch-tracking lookups.
        val rawId = item.id.trim()
        if (rawId.isNotEmpty() && watchedMovieIds.contains(rawId)) return true
        val canonicalKey = progressStore.buildMovieContentKey(item.id, item.playableUrl, item.title)
        return watchTrackingStore.getStatus(canonicalKey).watched
            || watchTrackingStore.getStatus(rawId).watched
    }

    private data class BrowsePayload(
        val items: List<VodItem>,
        val categories: List<XtreamCategory>
    )

    /**
     * Signals for discovery scoring: weighted categories and keywords, plus id sets for recent
     * progress, favorites, classics, watch later, continue watching and followed series.
     */
    internal data class InterestProfile(
        val categoryWeights: Map<String, Int>,
        val keywordWeights: Map<String, Int>,
        val recentIds: Set<String>,
        val favoriteIds: Set<String>,
        val classicIds: Set<String>,
        val watchLaterIds: Set<String>,
        val continueIds: Set<String>,
        val followedSeriesIds: Set<String>
    )

    private data class MenuPools(
        val movies: List<FireContentItem>,
        val series: List<FireContentItem>
    )
}

/**
 * LinkedHashSet keeps first-seen order while dropping duplicates; rememberDiscoveryTitles relies
 * on this to put new titles first.
 */
private fun List<String>.toLinkedSet(): LinkedHashSet<String> =
    LinkedHashSet(this)
