package com.obrivio.tv.ui.fire

import android.content.Context
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FireProviderRepository(
    private val context: Context,
) {

        @Volatile private var moviesItemsMemCache: List<com.obrivio.tv.data.VodItem>? = null
        @Volatile private var seriesItemsMemCache: List<com.obrivio.tv.data.VodItem>? = null
        /**
         * Movies and series use separate locks, so a load of one mode does not block the other.
         */
        private val moviesLock = Object()
        private val seriesLock = Object()

    /**
     * Titles are lowercased here and on write, so matching ignores case.
     */
    private fun recentDiscoveryTitles(mode: FireBrowseMode): Set<String> {
        return mediaCache.readIdList(
            key = discoveryHistoryKey(mode),
            ttlMs = DISCOVERY_HISTORY_TTL_MS,
        ).map { it.lowercase() }.toSet()
    }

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
         * Returns null when credentials are blank or the provider returns nothing. A non-empty
         * last-known disk cache is returned as is, with no network call. The lock serializes
         * concurrent loads, so a second caller finds the disk cache the first one wrote.
         */
        private fun loadMoviesFromProvider(): List<com.obrivio.tv.data.VodItem>? = synchronized(moviesLock) {
                val baseUrl = prefs.baseUrl.trim()
                val user = prefs.username.trim()
                val pass = prefs.password.trim()
                if (baseUrl.isBlank() || user.isBlank() || pass.isBlank()) return null
                val cached = cacheStore.loadLastKnown("movies")
                val items = cached?.items.orEmpty()
                if (items.isNotEmpty()) return items
                val client = XtreamClient(baseUrl, user, pass)
        val result = client.getVodStreams(page = 5000)
                val remoteItems = result.getOrDefault(emptyList())
                // Nothing is saved when the item fetch fails or is empty, so a later call retries
                // instead of caching an empty catalog.
                if (remoteItems.isEmpty()) return null
        val catResult = client.getVodCategories()
                // Items are saved even if the categories call fails; the categories are then
                // empty.
                val remoteCats = catResult.getOrDefault(emptyList())
                cacheStore.save("movies", remoteCats, remoteItems)
                // Keep the fetched items in memory for this session.
                moviesItemsMemCache = remoteItems
                return remoteItems
            }

        private fun loadSeriesFromProvider(): List<com.obrivio.tv.data.VodItem>? = synchronized(seriesLock) {
                val baseUrl = prefs.baseUrl.trim()
                val user = prefs.username.trim()
                val pass = prefs.password.trim()
                if (baseUrl.isBlank() || user.isBlank() || pass.isBlank()) return null
                val cached = cacheStore.loadLastKnown("series")
                val items = cached?.items.orEmpty()
                if (items.isNotEmpty()) return items
                val client = XtreamClient(baseUrl, user, pass)
        val result = client.getSeries(page = 5000)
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
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        when (currentMode) {
                                // The in-memory copy is cleared first, so it is only set again if
                                // this load actually fetches from the provider.
                                FireBrowseMode.MOVIES -> { seriesItemsMemCache = null; loadSeriesFromProvider() }
                                FireBrowseMode.TV     -> { moviesItemsMemCache = null; loadMoviesFromProvider() }
                            }
                    }
            }

    /** Returns categoryId → categoryName mapping from cached catalog data. */
    fun getCategoryNames(mode: FireBrowseMode): Map<String, String> {
        val kind = when (mode) {
            FireBrowseMode.MOVIES -> "movies"
            FireBrowseMode.TV -> "series"
        }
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
        return withContext(Dispatchers.IO) {
            val baseUrl = prefs.baseUrl.trim()
            val user = prefs.username.trim()
            val pass = prefs.password.trim()
            if (baseUrl.isBlank() || user.isBlank() || pass.isBlank()) return@withContext false

            val kind = when (mode) {
                FireBrowseMode.MOVIES -> "movies"
                FireBrowseMode.TV -> "series"
            }
            // With no cached catalog, report a change so the caller loads one.
            val cached = cacheStore.loadLastKnown(kind) ?: return@withContext true
            val client = XtreamClient(baseUrl, user, pass)
            val remoteCats = when (mode) {
                FireBrowseMode.MOVIES -> client.getVodCategories().getOrDefault(emptyList())
                FireBrowseMode.TV -> client.getSeriesCategories().getOrDefault(emptyList())
            }
            // An empty or failed remote response counts as unchanged, which keeps the cached
            // catalog.
            if (remoteCats.isEmpty()) return@withContext false

            // Ids and names are compared in order, so a reordered category list also counts as a
            // change.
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
        val cached = cacheStore.loadLastKnown(kind) ?: return
        // Saves the same categories and items again only to refresh the cache timestamp.
        cacheStore.save(kind, cached.categories, cached.items)
    }

    /** Fetch the full catalog of a mode. */
    suspend fun fetchFullCatalog(mode: FireBrowseMode): List<FireContentItem> {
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

    suspend fun prefetchNextPage(
        row: FireRowSection,
        currentIndexInRow: Int
    ): List<FireContentItem> {
        return withContext(Dispatchers.IO) {
            emptyList()
        }
    }

    private fun buildNewEpisodes(seriesItems: List<FireContentItem>): List<FireContentItem> {
        if (seriesItems.isEmpty()) return emptyList()

        val tracked = prefs.seriesFollowedIds.toSet()
        if (tracked.isEmpty()) return emptyList()

        val seriesById = seriesItems.associateBy { it.id }
        // Only alerts from the last 30 days for followed series that are already out are used.
        // Each series appears at most once, up to ROW_LIMIT.
        return seriesNewStore.getAlerts(maxDays = 30)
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

    private fun buildTrackedSeries(seriesItems: List<FireContentItem>): List<FireContentItem> {
        if (seriesItems.isEmpty()) return emptyList()

        val tracked = prefs.seriesFollowedIds.toSet()
        if (tracked.isEmpty()) return emptyList()

        val bearer = prefs.tmdbReadToken.trim()

        return seriesItems.asSequence()
            .filter { tracked.contains(it.id) }
            .map { item ->
                Pair(item, TmdbLookup.cachedSeasonAirDate(context, bearer, item))
            }
            .filterNot { (item, cached) ->
                !item.watched && !cached.isCompleteSeason && !cached.isComingSoon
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

        companion object {
                private const val ROW_LIMIT        = 20

                private const val DISCOVERY_HISTORY_MAX_ITEMS = 16
                /**
                 * 12 hours, which is 43,200,000 ms.
                 */
                private val DISCOVERY_HISTORY_TTL_MS   = 12L * 60L * 60L * 1000L

                private const val DISCOVERY_RECENT_MOVIES_KEY = "discovery_recent_movies"

                private const val DISCOVERY_RECENT_TV_KEY = "discovery_recent_tv"
        }
}

private fun List<String>.toLinkedSet(): LinkedHashSet<String> =
    LinkedHashSet(this)
