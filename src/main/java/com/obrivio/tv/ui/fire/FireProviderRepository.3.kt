package com.obrivio.tv.ui.fire

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamCategory

/**
 * Builds the Fire home screen state for one browse mode from catalog lists the caller has already
 * loaded. It reads watch progress and preferences, and it writes the finished rows to two caches.
 */
internal class FireProviderRepository(context: Context) {
    private val appContext = context.applicationContext

    fun buildStateFromLists(
        mode: FireBrowseMode,
        providerStatus: FireProviderStatus,
        movies: List<VodItem>,
        series: List<VodItem>,
        movieCategories: List<XtreamCategory>,
        seriesCategories: List<XtreamCategory>,
    ): FireHomeState {
        // The cached enrichment is only merged when movies and series together number fewer than
        // 5000. For larger catalogs it stays empty and the merge steps are skipped.
        var catalogEnrichment = if (movies.size + series.size < 5000) mediaCache.snapshotEnrichment("hero_") else emptyMap()
        val activeProfile = progressStore.getActiveProfileId()
        val watchedMovieIds = mutableSetOf<String>()
        val watchedSeriesIds = mutableSetOf<String>()
        // Since 0 means the whole history of the active profile, but only up to 2000 entries.
        // Completed titles beyond that cap are not marked watched.
        val recentProgress = progressStore.listUpdatedSince(sinceEpochSeconds = 0L, profileId = activeProfile, limit = 2000)
        recentProgress.forEach { progress ->
            if (progress.completed) {
                // Watched ids come from both the explicit id fields and the content key. An entry
                // counts if either one names the title.
                progress.movieId?.trim()?.takeIf { it.isNotEmpty() }?.let { watchedMovieIds += it }
                progress.seriesId?.trim()?.takeIf { it.isNotEmpty() }?.let { watchedSeriesIds += it }
                val key = progress.contentKey.trim()
                if (key.startsWith("movie:")) {
                    watchedMovieIds += key.substringAfter("movie:").trim()
                }
                if (key.startsWith("series:")) {
                    // Keeps only the segment after the prefix. For example, "series:42:s1e3" gives
                    // "42".
                    watchedSeriesIds += key.substringAfter("series:").substringBefore(':').trim()
                }
            }
        }
        // Catalogs above 5000 are cut to their first 3000 items. A catalog of exactly 5000 is kept
        // whole.
        val movieRenderLimit = if (movies.size > 5000) 3000 else movies.size
        val movieAll = movies.take(movieRenderLimit)
            .map { movie -> movie.toFireItem(FireContentType.MOVIE) }
            .let { items -> if (catalogEnrichment.isEmpty()) items else mergeCachedEnrichment(items, catalogEnrichment) }
            .let { items -> annotateWatchState(items, watchedMovieIds, watchedSeriesIds) }
            .let { items ->
                if (!prefs.englishOnlyContent) return@let items
                // Category ids are trimmed so they match the trimmed item ids. With duplicate ids,
                // the last name wins.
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

        // This branch runs only when the movie list was truncated. Grouping the full raw list
        // keeps categories that fall past the first 3000 items. Each category is capped at 30
        // items and skips enrichment, watch state and the English filter.
        val movieByCategory = if (movies.size > movieRenderLimit) {
            movies.groupBy { it.categoryId.trim() }
                .mapValues { (_, list) -> list.take(30).map { it.toFireItem(FireContentType.MOVIE) } }
        } else {
            // When nothing was truncated, the processed items are reused and categories are not
            // capped.
            movieAll.groupBy { it.categoryId.trim() }
        }
        val seriesByCategory = if (series.size > seriesRenderLimit) {
            series.groupBy { it.categoryId.trim() }
                .mapValues { (_, list) -> list.take(30).map { it.toFireItem(FireContentType.SERIES) } }
        } else {
            seriesAll.groupBy { it.categoryId.trim() }
        }

        // The menu pools feed the ranked rows and also the fallback row further down.
        val pools = buildMenuPools(movieAll, seriesAll)
        val movieMenuPool = pools.movies
        val seriesMenuPool = pools.series

        val trendingMovies = buildTrendingMovies(movieMenuPool)
        val popularMovies = buildPopularMovies(movieMenuPool)
        val topRatedMovies = buildTopRatedMovies(movieMenuPool)
        val trendingTv = buildTrendingTv(seriesMenuPool)
        val popularTv = buildPopularTv(seriesMenuPool)
        val topRatedTv = buildTopRatedTv(seriesMenuPool)
        val favorites = buildFavorites(movieAll, seriesAll)
        val classics = buildClassics(movieAll, seriesAll)
        val watchLater = buildWatchLater(movieAll, seriesAll)
        val continueWatching = buildContinueWatching(movieAll, seriesAll)
        val newEpisodes = buildNewEpisodes(seriesAll)
        val frequentlyWatchedSeries = buildFrequentlyWatchedSeries(seriesAll)
        val trackedSeries = buildTrackedSeries(seriesAll)
        val interestProfile = buildInterestProfile(
            favorites = favorites,
            classics = classics,
            watchLater = watchLater,
            continueWatching = continueWatching,
            movies = movieAll,
            series = seriesAll,
        )
        val recommendedShows = buildRecommended(
            mode = mode,
            movieMenuPool = movieMenuPool,
            seriesMenuPool = seriesMenuPool,
            favorites = favorites,
            watchLater = watchLater,
            continueWatching = continueWatching,
            interestProfile = interestProfile,
        )
        val startHere = when (mode) {
            FireBrowseMode.MOVIES -> continueWatching.filter { it.type == FireContentType.MOVIE }.take(50)
            FireBrowseMode.TV -> continueWatching.filter { it.type == FireContentType.SERIES }.take(50)
        }

        val movieGenreRows = listOfNotNull(
            buildGenreRow(FireRowType.MOVIE_GENRES, "Action", movieAll, movieCategories, listOf("action")),
            buildGenreRow(FireRowType.MOVIE_GENRES, "Drama", movieAll, movieCategories, listOf("drama")),
            buildGenreRow(FireRowType.MOVIE_GENRES, "Comedy", movieAll, movieCategories, listOf("comedy")),
            buildGenreRow(FireRowType.MOVIE_GENRES, "Thriller / Horror", movieAll, movieCategories, listOf("thriller", "horror")),
        ).rotateRows()
        val tvGenreRows = listOfNotNull(
            buildGenreRow(FireRowType.TV_GENRES, "Drama", seriesAll, seriesCategories, listOf("drama")),
            buildGenreRow(FireRowType.TV_GENRES, "Comedy / Sitcom", seriesAll, seriesCategories, listOf("comedy", "sitcom")),
            buildGenreRow(FireRowType.TV_GENRES, "Crime / Mystery", seriesAll, seriesCategories, listOf("crime", "mystery")),
            buildGenreRow(FireRowType.TV_GENRES, "Reality / Soap", seriesAll, seriesCategories, listOf("reality", "soap")),
        ).rotateRows()
        buildFranchiseRows(FireContentType.MOVIE, movieAll, max = 8)
        buildFranchiseRows(FireContentType.SERIES, seriesAll, max = 8)
        buildProviderDiscoveryRows(
            type = FireRowType.MOVIE_GENRES,
            categories = movieCategories,
            byCategory = movieByCategory,
            usedTargetCount = 25,
            profile = interestProfile,
            mode = FireBrowseMode.MOVIES,
        )
        buildProviderDiscoveryRows(
            type = FireRowType.TV_GENRES,
            categories = seriesCategories,
            byCategory = seriesByCategory,
            usedTargetCount = 25,
            profile = interestProfile,
            mode = FireBrowseMode.TV,
        )
        val allMovieCatRows = buildAllCategoryRows(
            type = FireRowType.MOVIE_GENRES,
            categories = movieCategories,
            byCategory = movieByCategory,
            continueWatching = continueWatching,
            library = favorites,
            watchLater = watchLater,
        )
        val allTvCatRows = buildAllCategoryRows(
            type = FireRowType.TV_GENRES,
            categories = seriesCategories,
            byCategory = seriesByCategory,
            continueWatching = continueWatching,
            library = favorites,
            watchLater = watchLater,
        )
        buildSuggestedRows(
            mode = mode,
            byCategory = if (mode == FireBrowseMode.MOVIES) movieByCategory else seriesByCategory,
            categories = if (mode == FireBrowseMode.MOVIES) movieCategories else seriesCategories,
            profile = interestProfile,
            max = 8,
        )

        val rows = when (mode) {
            FireBrowseMode.MOVIES -> {
                // COMPACT taste rail — max 4
                val libRow = buildList {
                    // Each library rail is capped at 100 items. An empty rail becomes null and is
                    // dropped by filterNotNull.
                    val cwRail = continueWatching.filter { it.type == FireContentType.MOVIE }.take(100).ifEmpty { null }
                    add(cwRail?.let { FireRowSection(FireRowType.CONTINUE_WATCHING, "Continue Watching", it) })
                    val favRail = favorites.filter { it.type == FireContentType.MOVIE }.take(100).ifEmpty { null }
                    add(favRail?.let { FireRowSection(FireRowType.FAVORITES, "My Favorites", it) })
                    val classRail = classics.filter { it.type == FireContentType.MOVIE }.take(100).ifEmpty { null }
                    add(classRail?.let { FireRowSection(FireRowType.CLASSICS, "My Classics", it) })
                    val wlRail = watchLater.filter { it.type == FireContentType.MOVIE }.take(100).ifEmpty { null }
                    add(wlRail?.let { FireRowSection(FireRowType.WATCH_LATER, "Watch Later", it) })
                }.filterNotNull()
                // Library rails come first, so the hero is taken from them whenever any rail has
                // items.
                libRow + allMovieCatRows
            }
            FireBrowseMode.TV -> {
                // COMPACT taste rail — max 5
                val tvLibRow = buildList {
                    val cwRail = continueWatching.filter { it.type == FireContentType.SERIES }.take(100).ifEmpty { null }
                    add(cwRail?.let { FireRowSection(FireRowType.CONTINUE_WATCHING, "Continue Watching", it) })
                    // No type filter is needed here because trackedSeries is built from seriesAll
                    // only.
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
                // This runs only when every row is empty. It prefers the menu pool and falls back
                // to the full list when the pool is empty, taking 20 items. If the mode has no
                // catalog at all, rows stay empty.
                mode == FireBrowseMode.TV && seriesAll.isNotEmpty() -> listOf(
                    FireRowSection(FireRowType.TV_GENRES, "TV Shows", (if (seriesMenuPool.isEmpty()) seriesAll else seriesMenuPool).take(20))
                )
                mode == FireBrowseMode.MOVIES && movieAll.isNotEmpty() -> listOf(
                    FireRowSection(FireRowType.MOVIE_GENRES, "Movies", (if (movieMenuPool.isEmpty()) movieAll else movieMenuPool).take(20))
                )
                else -> emptyList()
            }
        }
        // Both caches receive the final rows, including any fallback row, so a restore matches
        // what is shown.
        saveRowSnapshots(mode, rows)
        // Save to persistent cache
        FastRowCache.save(appContext, mode, rows)
        // This counts category rows before empty rows are removed, so it can exceed the rows
        // actually displayed.
        val catRowCount = if (mode == FireBrowseMode.MOVIES) allMovieCatRows.size else allTvCatRows.size
        val totalDisplayItems = rows.sumOf { it.items.size }
        Log.w("HUDSON_ROWS", "BUILD_STATE_DONE mode=$mode totalRows=${rows.size} catRows=$catRowCount totalItems=$totalDisplayItems")

        // The hero is the first item of the first row, and it is null when there are no rows.
        return FireHomeState(
            mode = mode,
            status = providerStatus,
            rows = rows,
            hero = rows.firstOrNull()?.items?.firstOrNull(),
        )
    }

}
