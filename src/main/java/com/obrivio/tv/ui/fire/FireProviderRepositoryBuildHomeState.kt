/*
 * Builds the home screen state for one browse mode. Unless a refresh is forced, it tries the
 * session state and then the fast row cache. Otherwise it reads the stored catalog, asks the
 * provider only when that catalog has no items, and builds rows from the lists. It times each
 * stage and keeps the result in the row cache for the mode.
 */
package com.obrivio.tv.ui.fire

import android.os.SystemClock
import android.util.Log

private fun Map.Entry<String, Long>.formatTiming(): String = "${key}=${value}ms"

internal suspend fun FireProviderRepository.buildHomeState(
    mode: FireBrowseMode,
    forceRefresh: Boolean,
): FireHomeState {
    // Dropping the other mode's caches means only the active mode's rows and search catalog stay
    // in memory.
    when (mode) {
        FireBrowseMode.MOVIES -> {
            seriesRowCache = null
            seriesSearchCatalogCache = null
        }
        FireBrowseMode.TV -> {
            moviesRowCache = null
            movieSearchCatalogCache = null
        }
        else -> Unit
    }
    if (!forceRefresh) {
        getSessionHomeState(mode)?.let { return it }
        val appContext = appContext
        FastRowCache.load(appContext, mode)?.let { cachedRows ->
            val status = resolveProviderStatus()
            // The hero is the first item of the first cached row, and it is null when there are no
            // rows or the first row is empty.
            val hero = cachedRows.firstOrNull()?.items?.firstOrNull()
            val state = FireHomeState(mode, status, cachedRows, hero)
            when (mode) {
                FireBrowseMode.MOVIES -> moviesRowCache = state
                FireBrowseMode.TV -> seriesRowCache = state
            }
            Log.i(tag, "FAST_ROW_CACHE_HIT mode=$mode rows=${cachedRows.size}")
            return state
        }
    }

    // LinkedHashMap keeps the stage timings in the order the stages ran.
    val timings = LinkedHashMap<String, Long>()
    val totalStart = SystemClock.elapsedRealtimeNanos()
    val status = traceRepo(timings, "repo.provider_status", mode) { resolveProviderStatus() }
    val rawMovieCache =
        if (mode == FireBrowseMode.MOVIES) {
            traceRepo(timings, "repo.cache_read_movies", mode) {
                // When load returns null, the last-known snapshot is used instead.
                cacheStore.load("movies") ?: cacheStore.loadLastKnown("movies")
            }
        } else {
            null
        }
    val rawSeriesCache =
        if (mode == FireBrowseMode.TV) {
            traceRepo(timings, "repo.cache_read_series", mode) {
                cacheStore.load("series") ?: cacheStore.loadLastKnown("series")
            }
        } else {
            null
        }

    val cachedMovies = rawMovieCache?.items.orEmpty()
    val cachedSeries = rawSeriesCache?.items.orEmpty()
    var movieCats = rawMovieCache?.categories.orEmpty()
    var seriesCats = rawSeriesCache?.categories.orEmpty()

    val movies =
        if (mode == FireBrowseMode.MOVIES) {
            traceRepo(timings, "repo.provider_fetch_if_needed", mode) {
                // Stored items win when non-empty; otherwise the provider is queried, and a null
                // result becomes an empty list.
                cachedMovies.takeIf { it.isNotEmpty() } ?: loadMoviesFromProvider().orEmpty()
            }.also { items ->
                if (items.isNotEmpty()) {
                    // The memory cache is only replaced with a non-empty list, so an empty fetch
                    // keeps the earlier items.
                    moviesItemsMemCache = items
                }
            }
        } else {
            emptyList()
        }

    val series =
        if (mode == FireBrowseMode.TV) {
            traceRepo(timings, "repo.provider_fetch_if_needed", mode) {
                cachedSeries.takeIf { it.isNotEmpty() } ?: loadSeriesFromProvider().orEmpty()
            }.also { items ->
                if (items.isNotEmpty()) {
                    seriesItemsMemCache = items
                }
            }
        } else {
            emptyList()
        }

    // A snapshot can carry items but no categories, so last-known categories are tried once more.
    if (movieCats.isEmpty() && mode == FireBrowseMode.MOVIES) {
        movieCats = cacheStore.loadLastKnown("movies")?.categories.orEmpty()
    }
    if (seriesCats.isEmpty() && mode == FireBrowseMode.TV) {
        seriesCats = cacheStore.loadLastKnown("series")?.categories.orEmpty()
    }

    val state =
        traceRepo(timings, "repo.rows_build", mode) {
            buildStateFromLists(mode, status, movies, series, movieCats, seriesCats)
        }
    // Dividing nanoseconds by 1_000_000 gives whole milliseconds, for example 2_345_678_900 ns
    // gives 2345 ms.
    timings["repo.build_total"] = (SystemClock.elapsedRealtimeNanos() - totalStart) / 1_000_000

    when (mode) {
        FireBrowseMode.MOVIES -> moviesRowCache = state
        FireBrowseMode.TV -> seriesRowCache = state
    }
    // Only a full build stamps this time; cache hits return before reaching it.
    prefs.fireVodHomeLastUpdatedAtMs = System.currentTimeMillis()
    return state
}
