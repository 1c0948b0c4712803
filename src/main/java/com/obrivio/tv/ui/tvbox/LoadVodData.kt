/*
 * Loads the movie or series catalogue into the guide fragment's shared fields. It does nothing
 * when items are already in memory and the cache file is under a day old. If items exist but are
 * stale, it refetches the full list in the background. On first load it fetches the list category
 * by category and redraws the list on the main thread as it goes. Exceptions end up in the
 * returned Result.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.ui.tvbox.TvBoxGuideFragment.GuideMode
import com.obrivio.tv.network.XtreamClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

suspend fun TvBoxGuideFragment.loadVodData(scope: CoroutineScope, isMovies: Boolean, modeStr: String): Result<Unit> = runCatching {
        val cacheFile = File(requireContext().filesDir, if (isMovies) "vod_cache_movies.json" else "vod_cache_series.json")
        // A missing cache file gets Long.MAX_VALUE, so it always counts as stale.
        val cacheAge = if (cacheFile.exists()) System.currentTimeMillis() - cacheFile.lastModified() else Long.MAX_VALUE
        // Cache is considered fresh for one day
        val needsFresh = allVodItems.isEmpty() || cacheAge > 86_400_000L
        // Returns early only when items are in memory and the file is at most 86,400,000 ms old.
        if (!needsFresh) return@runCatching

        val client = XtreamClient(prefs.baseUrl, prefs.username, prefs.password)
        val mode = if (isMovies) GuideMode.MOVIES else GuideMode.SERIES

        if (allVodItems.isNotEmpty()) {
            // Background refresh: fetch fresh list silently, replace when ready
            val cats = (if (isMovies) client.getVodCategories() else client.getSeriesCategories()).getOrNull() ?: emptyList()
            val freshItems = (if (isMovies) client.getVodStreams() else client.getSeries()).getOrNull() ?: emptyList()
            // A failed or empty fetch keeps the current list rather than blanking it.
            if (freshItems.isNotEmpty()) {
                allVodItems = freshItems
                allVodCategories = cats
                if (isMovies) { cachedMovieItems = freshItems; cachedMovieCategories = cats }
                else { cachedSeriesItems = freshItems; cachedSeriesCategories = cats }
                VodCacheStore(requireContext()).save(modeStr, cats, freshItems)
                withContext(Dispatchers.Main) {
                    // Skips the redraw if the fragment is detached or the user has switched to
                    // LIVE.
                    if (isAdded && currentMode != GuideMode.LIVE) filterAndShowVod()
                }
            }
            return@runCatching
        }

        // First launch: load categories then fetch items one category at a time
        val cats = (if (isMovies) client.getVodCategories() else client.getSeriesCategories()).getOrNull()
            ?: return@runCatching
        if (cats.isEmpty()) return@runCatching

        // Holds the ids seen in all categories, so an item listed under several categories is kept
        // only once, in the first batch that has it.
        val seenIds = HashSet<Any>()
        var lastShownCategoryIdx = -1
        val allItems = ArrayList<VodItem>(4096)
        var completed = false

        for ((catIdx, cat) in cats.withIndex()) {
            // Stops early if the scope is cancelled, the fragment is detached or the mode has
            // changed; completed then stays false, so the partial list is not cached.
            if (scope.coroutineContext[Job]?.isActive == false || !isAdded || currentMode != mode) break
            // A category that fails to load counts as empty, and the loop goes on.
            val items = (if (isMovies) client.getVodStreams(cat.id) else client.getSeries(cat.id)).getOrNull() ?: emptyList()
            val newItems = items.filter { seenIds.add(it.id) }
            if (newItems.isNotEmpty()) allItems += newItems

            // Refresh UI after first batch, then every 3 categories and after the last one
            if (catIdx == 0 || catIdx - lastShownCategoryIdx >= 3 || catIdx == cats.lastIndex) {
                lastShownCategoryIdx = catIdx
                // Copies allItems, so later appends do not change the list being shown.
                allVodItems = allItems.toList()
                allVodCategories = cats
                withContext(Dispatchers.Main) {
                    if (isAdded && currentMode == mode) filterAndShowVod()
                }
            }
            if (catIdx == cats.lastIndex) completed = true
        }

        // Persists only after the last category was reached and something was found.
        if (completed && allItems.isNotEmpty()) {
            if (isMovies) { cachedMovieItems = allItems; cachedMovieCategories = cats }
            else { cachedSeriesItems = allItems; cachedSeriesCategories = cats }
            VodCacheStore(requireContext()).save(modeStr, cats, allItems)
        }
    }
