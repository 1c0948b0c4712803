package com.obrivio.tv.ui

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.DiscoverGenres
import com.obrivio.tv.data.RefreshState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Prewarms the trailer queue so TrailerModeActivity can launch with a
 * populated queue.
 *
 * Cache-only when:
 *  - the device is low-RAM
 *  - a catalog refresh is running
 *
 * Otherwise resolves trailers for up to 12 genre-filtered candidates and
 * pre-buffers the first 2 resolved, genre-matching items.
 */
internal class TrailerPrewarm(private val app: Context) {
    /**
     * Prewarm the trailer queue. Any failure, including cancellation, is
     * caught and logged rather than rethrown.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            warm(scope)
        } catch (t: Throwable) {
            Log.w("TrailerMode", "prewarm failed", t)
        }
    }

    private suspend fun warm(scope: CoroutineScope) {
        val catalog = queryCatalogStatic(app)
        if (catalog.isEmpty()) return
        // The filtered lists hold the same item objects, so URLs resolved below also show up
        // through all three fields. An empty catalog returns first and leaves earlier values in
        // place.
        TrailerModeActivity.prewarmedAll = catalog
        TrailerModeActivity.prewarmedMovies = catalog.filter { it.type == "movie" }
        TrailerModeActivity.prewarmedSeries  = catalog.filter { it.type == "tv" }
        var cacheHits = 0
        catalog.forEach { item ->
            val cached = TrailerModeActivity.urlCacheLookup(app, item.type, item.xtreamId)
            if (cached != null) {
                item.resolvedUrl = cached
                cacheHits++
            }
        }
        Log.i("TrailerMode", "prewarm: ${catalog.size} candidates, $cacheHits cache hits")
        // Cache-only on low-RAM devices and while a refresh is running.
        if (isLowRamDeviceStatic(app) || RefreshState.isRefreshing()) {
            Log.i(
                "TrailerMode",
                "prewarm: cache-only (lowRam=${isLowRamDeviceStatic(app)} refreshing=${RefreshState.isRefreshing()})",
            )
            return
        }

        // Resolve up to 12 unresolved trailers that pass the genre filter.
        val movieGenres = AppPreferences.get(app).discoverGenres("movie")
        val tvGenres = AppPreferences.get(app).discoverGenres("tv")
        // If neither type has genres set, every item passes. If only one type has genres, items of
        // the other type all pass.
        val useGenreFilter = movieGenres.isNotEmpty() || tvGenres.isNotEmpty()
        fun passesGenre(item: TrailerModeActivity.CatalogItem): Boolean {
            if (!useGenreFilter) return true
            val genres = if (item.type == "tv") tvGenres else movieGenres
            if (genres.isEmpty()) return true
            return com.obrivio.tv.data.DiscoverGenres.matches(
                TrailerModeActivity.genresForItemStatic(item), genres)
        }

        // The sequence stops scanning once 12 items pass, so the candidates are the first
        // unresolved, genre-matching items in catalog order. Cache hits are skipped.
        val resolveTargets = catalog
            .asSequence()
            .filter { it.resolvedUrl.isNullOrBlank() }
            .filter { passesGenre(it) }
            .take(12)
            .toList()
        // Resolves run concurrently on IO. runCatching keeps one failed item from failing its
        // async, so awaitAll still waits for every other resolve.
        resolveTargets.map { item ->
            scope.async(Dispatchers.IO) {
                runCatching {
                    val r = TrailerResolution.resolveCatalogItem(
                        app, item.xtreamId, item.type, title = item.title, year = item.year)
                    // A null result leaves the item unresolved. Only successful resolves are
                    // written to the URL cache.
                    if (r != null) {
                        item.resolvedUrl = r.mp4Url
                        item.ytKey = r.ytKey
                        item.posterPath = r.posterPath
                        TrailerModeActivity.urlCacheStore(app, item.type, item.xtreamId, r.mp4Url)
                    }
                }.onFailure { t ->
                    Log.w("TrailerMode", "prewarm-resolve ${item.title}: ${t.message}")
                }
            }
        }.awaitAll()
        // This count includes both cache hits and fresh resolves.
        val warm = catalog.count { !it.resolvedUrl.isNullOrBlank() }
        Log.i("TrailerMode", "prewarm done: $warm/${catalog.size} ready")

        // Pre-buffer up to 2 resolved trailer heads, using the same genre filter.
        val warmHeadTargets = catalog.asSequence()
            .filter { !it.resolvedUrl.isNullOrBlank() }
            .filter { passesGenre(it) }
            .take(2)
            .toList()
        warmHeadTargets.forEach { item ->
            item.resolvedUrl?.let { FeaturedTrailerStore.preBufferUrl(app, it) }
        }
        Log.i("TrailerMode", "prewarm pre-buffered ${warmHeadTargets.size} trailer head(s)")
    }
}
