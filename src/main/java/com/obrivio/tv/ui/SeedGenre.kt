package com.obrivio.tv.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Fetch the genre from TMDB for an item that has none yet. A failed fetch is
// ignored. Caches the result so it's fetched once per item, not on every revisit.
internal suspend fun CoroutineScope.seedGenre(activity: TrailerModeActivity, item: TrailerModeActivity.CatalogItem) {
    if (!isActive) return
    val genres = activity.genresForItem(item)
    if (genres.isNotEmpty()) {
        return
    }
    val semaphore = activity.resolveScope
    // Released in finally, so a failing fetch never holds the permit.
    semaphore.acquire()
    try {
        val info = runCatching { activity.fetchTmdbInfo(item) }.getOrNull()
        // Splits on comma, slash or pipe: "Drama / Crime" gives [Drama, Crime].
        val fetched = info?.genre?.split(",", "/", "|")
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            .orEmpty()
        // An empty result keeps the item's current genre and cache.
        if (fetched.isNotEmpty()) {
            item.genre = info?.genre
            // Drop the stale cached genres for this item and persist the fresh ones.
            item.cachedGenres = null
            TrailerModeActivity.genreCacheStore(activity, item.type, item.xtreamId, fetched)
        }
    } finally {
        semaphore.release()
    }
}
