/*
 * Returns the next page of up to 30 items for a home row by rebuilding that row's full candidate
 * list and skipping what is already shown. Catalogs come from the in-memory caches, which are
 * filled from cacheStore.load when empty, with no last-known fallback. The favorites, classics,
 * watch-later, continue-watching and interest-profile lists are built up front because the
 * recommended builder takes them all.
 */
package com.obrivio.tv.ui.fire

internal suspend fun FireProviderRepository.prefetchNextPage(row: FireRowSection): List<FireContentItem> {
    val shownCount = row.items.size
    val allMovies = moviesItemsMemCache.ifEmpty {
        // The loaded list is stored only when non-empty, so an empty catalog is loaded again on
        // the next call.
        cacheStore.load("movies")?.items?.also { if (it.isNotEmpty()) moviesItemsMemCache = it } ?: emptyList()
    }
    val allSeries = seriesItemsMemCache.ifEmpty {
        cacheStore.load("series")?.items?.also { if (it.isNotEmpty()) seriesItemsMemCache = it } ?: emptyList()
    }
    val movies = mergeCachedEnrichment(allMovies.map { it.toFireItem(FireContentType.MOVIE) })
    val series = mergeCachedEnrichment(allSeries.map { it.toFireItem(FireContentType.SERIES) })
    val allFavs = buildFavorites(movies, series)
    val classics = buildClassics(movies, series)
    val watchLater = buildWatchLater(movies, series)
    val continueWatching = buildContinueWatching(movies, series)
    val interest = buildInterestProfile(
        favorites = allFavs,
        classics = classics,
        watchLater = watchLater,
        continueWatching = continueWatching,
        movieItems = movies,
        seriesItems = series
    )
    // Every FireRowType needs a branch here, since this when is used as a value and has no else.
    val allRotating: List<FireContentItem> = when (row.type) {
        FireRowType.TRENDING_MOVIES -> buildTrendingMovies(movies, 240)
        FireRowType.RECOMMENDED -> {
            // A title containing tv in any case, or a first shown item that is a series, selects
            // TV recommendations; anything else selects movies.
            val mode = if (row.title.contains("tv", ignoreCase = true)) {
                FireBrowseMode.TV
            } else if (row.items.firstOrNull()?.type == FireContentType.SERIES) {
                FireBrowseMode.TV
            } else {
                FireBrowseMode.MOVIES
            }
            buildRecommended(
                mode = mode,
                movieItems = movies,
                seriesItems = series,
                favorites = allFavs,
                watchLater = watchLater,
                continueWatching = continueWatching,
                interestProfile = interest
            )
        }
        FireRowType.POPULAR_MOVIES -> buildPopularMovies(movies, 240)
        FireRowType.TOP_RATED_MOVIES -> buildTopRatedMovies(movies, 240)
        FireRowType.MOVIE_GENRES -> {
            val catId = row.categoryId.trim()
            // A row with a category id pages through that category's items. Without one, it falls
            // back to filterRowTopic with the row title.
            if (catId.isNotBlank()) movies.filter { it.categoryId.trim() == catId }
            else filterRowTopic(row.title, movies, FireContentType.MOVIE)
        }
        FireRowType.TRENDING_TV -> buildTrendingTv(series, 240)
        FireRowType.POPULAR_TV -> buildPopularTv(series, 240)
        FireRowType.TOP_RATED_TV -> buildTopRatedTv(series, 240)
        FireRowType.TV_GENRES -> {
            val catId = row.categoryId.trim()
            if (catId.isNotBlank()) series.filter { it.categoryId.trim() == catId }
            else filterRowTopic(row.title, series, FireContentType.SERIES)
        }
        FireRowType.CONTINUE_WATCHING -> filterRowTopic(row.title, buildContinueWatching(movies, series), null)
        FireRowType.WATCH_LATER -> filterRowTopic(row.title, buildWatchLater(movies, series), null)
        FireRowType.FAVORITES -> filterRowTopic(row.title, buildFavorites(movies, series), null)
        FireRowType.CLASSICS -> filterRowTopic(row.title, buildClassics(movies, series), null)
        FireRowType.NEW_EPISODES -> buildNewEpisodes(series)
        FireRowType.FREQUENTLY_WATCHED_SERIES -> buildFrequentlyWatchedSeries(series)
        FireRowType.TRACKED_SERIES -> buildTrackedSeries(series)
        FireRowType.NETWORK_SPOTLIGHT -> emptyList()
    }
    // prefetch a single page (30 items) past what the row already shows
    return allRotating.drop(shownCount).take(30)
}
