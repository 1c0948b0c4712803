package com.obrivio.tv.ui

import kotlin.collections.getOrNull

/**
 * Enrichment for the focused/playing banner: TMDB first, then the provider's info for non-series items.
 * Patches item.overview/genre/cast/rating and live-refreshes the banner if still focused.
 */
internal suspend fun TrailerModeActivity.applyEnrichedBannerBlock(item: TrailerModeActivity.CatalogItem) {
    val tmdb = runCatching { fetchTmdbInfo(item) }.getOrNull()
    // TMDB wins outright; provider info is only tried for non-"tv" items, and either failure
    // becomes null.
    val info = if (tmdb != null) tmdb else if (item.type != "tv") {
        runCatching { fetchProviderInfo(item) }.getOrNull()
    } else null
    if (info == null) return
    item.overview = info.overview ?: item.overview
    item.genre = info.genre ?: item.genre
    item.cachedGenres = null  // genre field overwritten above; invalidate the cached genre split
    // An empty cast list keeps the existing names instead of clearing them.
    if (info.cast.isNotEmpty()) item.castNames = info.cast
    item.rating = info.rating ?: item.rating
    // Store the item's genre tokens in the genre cache.
    item.genre?.let { g ->
        val tokens = g.split(",", "/", "|")
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // Input like " , / " splits to no tokens, so nothing is stored.
        if (tokens.isNotEmpty()) {
            TrailerModeActivity.genreCacheStore(this, item.type, item.xtreamId, tokens)
        }
    }
    // Live-refresh banner if the user is still on this item
    if (queue.getOrNull(idx)?.xtreamId == item.xtreamId) applyEnrichedBanner(item)
}
