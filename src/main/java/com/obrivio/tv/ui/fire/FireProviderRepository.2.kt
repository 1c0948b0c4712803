package com.obrivio.tv.ui.fire

import android.content.Context
import com.obrivio.tv.data.VodCacheStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file is an excerpt: part 2 of 10 of the FireProviderRepository class. It covers the
// session search catalogs, browse categories and items, the cached home state, search catalog
// and home state building, and assembly of the quick category rows and payload state.
// Members used here but declared in other parts of the class:
//   fun getCacheStore(): VodCacheStore
//   fun getSessionHomeState(mode: FireBrowseMode): FireHomeState?
//   fun buildStateFromLists(mode: FireBrowseMode, providerStatus: FireProviderStatus, movies: List<VodItem>, series: List<VodItem>, movieCategories: List<XtreamCategory>, seriesCategories: List<XtreamCategory>): FireHomeState
//   fun loadMoviesFromProvider(): List<VodItem>?
//   fun loadSeriesFromProvider(): List<VodItem>?
//   private fun loadRowSnapshotState(mode: FireBrowseMode, providerStatus: FireProviderStatus): FireHomeState?
//   fun resolveProviderStatus(): FireProviderStatus
//   fun VodItem.toFireItem(type: FireContentType): FireContentItem
//   private class BrowsePayload
class FireProviderRepository(
    appContext: Context
) {

    /**
     * Holds the application context so the repository does not keep a caller's Activity alive.
     */
    private val appContext = appContext.applicationContext
    // Session search caches
    @Volatile
    private var movieSearchCatalogCache: List<FireContentItem>? = null
    /**
     * Volatile makes writes from IO threads visible to readers; there is no locking, so concurrent
     * builds leave the last write.
     */
    @Volatile
    private var seriesSearchCatalogCache: List<FireContentItem>? = null
    
    // Home state cache
    @Volatile
    private var moviesRowCache: FireHomeState? = null
    @Volatile
    private var seriesRowCache: FireHomeState? = null
    
    /**
     * Get search catalog from session cache only (never triggers fetch)
     */
    fun getSessionSearchCatalog(mode: FireBrowseMode): List<FireContentItem>? {
        // Returns null until a catalog has been built for the mode; this never starts a build.
        return when (mode) {
            FireBrowseMode.MOVIES -> movieSearchCatalogCache
            FireBrowseMode.TV -> seriesSearchCatalogCache
        }
    }
    
    suspend fun getBrowseCategories(mode: FireBrowseMode, forceRefresh: Boolean = false): List<FireBrowseCategory> =
        withContext(Dispatchers.IO) {
            val payload = loadBrowsePayload(mode, forceRefresh)
                ?: return@withContext emptyList()

            // Keys are trimmed so they match the trimmed category ids below; a category with no
            // items gets a count of 0.
            val countsByCategory = payload.items.groupingBy { it.categoryId.trim() }.eachCount()
            
            payload.categories.mapNotNull { category ->
                val id = category.id.trim()
                val name = category.name.trim()
                // Categories with a blank id or name after trimming are dropped instead of shown
                // untitled.
                if (id.isBlank() || name.isBlank()) return@mapNotNull null
                FireBrowseCategory(
                    id = id,
                    name = name,
                    itemCount = countsByCategory[id] ?: 0
                )
            }
        }
    
    suspend fun getBrowseItems(
        mode: FireBrowseMode,
        categoryId: String,
        limit: Int = 120,
        forceRefresh: Boolean = false
    ): List<FireContentItem> = withContext(Dispatchers.IO) {
        val payload = loadBrowsePayload(mode, forceRefresh)
            ?: return@withContext emptyList()
        val targetCategory = categoryId.trim()
        // Sequence.take stops after limit matches; a limit of 0 gives an empty list and a negative
        // limit throws IllegalArgumentException.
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
            // A session home state wins over every disk source and is returned without touching
            // the row caches.
            getSessionHomeState(mode)?.let { return@withContext it }

            val status = resolveProviderStatus()
            val persistedRows = FastRowCache.load(appContext, mode)
                ?.takeIf { it.size > 5 }
            if (persistedRows != null) {
                return@withContext FireHomeState(
                    providerMode = mode,
                    providerStatus = status,
                    rowSections = persistedRows,
                    continueWatching = persistedRows.firstOrNull()?.items?.firstOrNull()
                ).also { state ->
                    when (mode) {
                        FireBrowseMode.MOVIES -> moviesRowCache = state
                        FireBrowseMode.TV -> seriesRowCache = state
                    }
                }
            }

            loadRowSnapshotState(mode, status)?.let { state ->
                when (mode) {
                    FireBrowseMode.MOVIES -> moviesRowCache = state
                    FireBrowseMode.TV -> seriesRowCache = state
                }
                return@withContext state
            }
            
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
            
            // Only the payload for this mode is loaded, so null here means nothing is cached for
            // this mode; this path never loads from the provider.
            if (moviesCache == null && seriesCache == null) {
                return@withContext null
            }
            
            val quickRows = buildQuickCategoryRows(
                mode = mode,
                moviesPayload = moviesCache,
                seriesPayload = seriesCache
            )
            // Quick rows are empty when no category has a usable name that is not blocked and has
            // items; then the full state is built from the payloads.
            if (quickRows.isNotEmpty()) {
                return@withContext FireHomeState(
                    providerMode = mode,
                    providerStatus = status,
                    rowSections = quickRows,
                    continueWatching = quickRows.firstOrNull()?.items?.firstOrNull()
                ).also { state ->
                    when (mode) {
                        FireBrowseMode.MOVIES -> moviesRowCache = state
                        FireBrowseMode.TV -> seriesRowCache = state
                    }
                }
            }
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
            // Rows come from the session home state plus the row cache for this mode only,
            // de-duplicated by section id before items are de-duplicated by item id.
            val rowsForMode = buildList {
                getSessionHomeState(mode)?.rowSections?.let { addAll(it) }
                moviesRowCache?.takeIf { mode == FireBrowseMode.MOVIES }?.rowSections?.let { addAll(it) }
                seriesRowCache?.takeIf { mode == FireBrowseMode.TV }?.rowSections?.let { addAll(it) }
            }.distinctBy { it.id }

            val items = rowsForMode
                .flatMap { section -> section.items }
                .distinctBy { item -> item.id }
                .sortedBy { it.title.lowercase() }

            // With forceRefresh, or when the row caches give no items, the catalog is rebuilt from
            // the cache store instead of the home rows.
            if (items.isNotEmpty() && !forceRefresh) {
                when (mode) {
                    FireBrowseMode.MOVIES -> movieSearchCatalogCache = items
                    FireBrowseMode.TV -> seriesSearchCatalogCache = items
                }
                return@withContext items
            }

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
                // An empty catalog is stored too, so after one build getSessionSearchCatalog
                // returns an empty list rather than null for this mode.
                FireBrowseMode.MOVIES -> movieSearchCatalogCache = catalog
                FireBrowseMode.TV -> seriesSearchCatalogCache = catalog
            }
            
            catalog
        }
    
    private suspend fun loadBrowsePayload(mode: FireBrowseMode, forceRefresh: Boolean): BrowsePayload? {
        val cacheKey = if (mode == FireBrowseMode.MOVIES) "movies" else "series"
        // forceRefresh skips both the current and the last-known cache and goes straight to the
        // provider.
        val cached = if (forceRefresh) {
            null
        } else {
            getCacheStore().load(cacheKey) ?: getCacheStore().loadLastKnown(cacheKey)
        }
        // A cached payload with no items is treated as a miss and triggers a provider load, even
        // when forceRefresh is false.
        if (cached != null && cached.items.isNotEmpty()) {
            return BrowsePayload(cached.items, cached.categories)
        }

        val items = when (mode) {
            FireBrowseMode.MOVIES -> loadMoviesFromProvider().orEmpty()
            FireBrowseMode.TV -> loadSeriesFromProvider().orEmpty()
        }
        // Categories are read after the provider load, falling back to last-known categories and
        // then to an empty list, so items can be returned with no categories.
        val refreshed = getCacheStore().load(cacheKey)
        val categories = refreshed?.categories
            ?: getCacheStore().loadLastKnown(cacheKey)?.categories
            ?: emptyList()
        // Empty provider results give null, which the browse methods turn into an empty list.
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

            val status = resolveProviderStatus()
            
            // For setup states, return empty state immediately
            if (status == FireProviderStatus.SETUP_REQUIRED ||
                status == FireProviderStatus.NOT_CONFIGURED) {
                
                return@withContext FireHomeState(
                    providerMode = mode,
                    providerStatus = mapProviderStatus(status),
                    continueWatching = null,
                    rowSections = emptyList(),
                    catalogLoaded = true,
                    isLive = false
                )
            }
            
            // Try to load real provider data
            val state: FireHomeState
            try {
                // Movies are only loaded in movies mode
                val movies = if (mode == FireBrowseMode.MOVIES) {
                    // Movies load only in MOVIES mode, while series load in both modes.
                    loadMoviesFromProvider()
                } else {
                    null
                }
                
                // Load series
                val series = loadSeriesFromProvider()
                
                // Rows are built only when series is non-empty, so in MOVIES mode the loaded
                // movies reach buildStateFromLists only alongside a non-empty series list.
                if (series != null && series.isNotEmpty()) {
                    // Get cached categories from cache store for proper naming
                    val cachedSeries = getCacheStore().load("series")
                    val seriesCategoryList = cachedSeries?.categories ?: emptyList()
                    
                    // Movie categories are looked up only when movies were loaded, and only from
                    // the current cache, not the last-known one.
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
                        series = series,
                        movieCategories = movieCategoryList,
                        seriesCategories = seriesCategoryList
                    )
                } else {
                    // No data from series, show minimal state
                    state = FireHomeState(
                        providerMode = mode,
                        providerStatus = mapProviderStatus(status),
                        continueWatching = null,
                        rowSections = emptyList(),
                        catalogLoaded = true,
                        isLive = false
                    )
                }
            } catch (e: Exception) {
                state = FireHomeState(
                    providerMode = mode,
                    providerStatus = mapProviderStatus(status),
                    continueWatching = null,
                    rowSections = emptyList(),
                    catalogLoaded = true,
                    isLive = false
                )
            }
            
            hydrateLogos(state)
        }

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

        val itemsByCategory = payload.items.groupBy { it.categoryId.trim() }
        return payload.categories
            .mapNotNull { category ->
                val id = category.id.trim()
                val name = category.name.trim()
                if (id.isBlank() || name.isBlank()) return@mapNotNull null

                val normalized = name.lowercase()
                // The trimmed name is lowercased and must equal a blocked entry exactly, so
                // "Movies " is dropped but "All Movies" is kept.
                if (normalized in blocked) return@mapNotNull null

                val previewItems = itemsByCategory[id].orEmpty()
                if (previewItems.isEmpty()) return@mapNotNull null

                // Each row previews at most the first 20 items, in payload order; row order
                // follows payload category order.
                FireRowSection(
                    type = rowType,
                    title = name,
                    items = previewItems.take(20).map { item -> item.toFireItem(contentType) },
                    categoryId = id
                )
            }
    }

    /**
     * A null payload becomes empty item and category lists rather than failing.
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
    
}
