/*
 * Fills an item's trailer URL in three tiers: a value already on the item, the URL cache, then
 * network resolution limited by the resolveScope semaphore, storing new results back into the
 * cache.
 */
package com.obrivio.tv.ui

import kotlinx.coroutines.sync.Semaphore

/** Resolve one item: skip if cached, hit urlCache, then network-resolve with semaphore. */
internal suspend fun TrailerModeActivity.resolveItemTrailerUrl(item: TrailerModeActivity.CatalogItem) {
    if (!item.resolvedUrl.isNullOrBlank()) return
    // Check urlCache first
    val cached = TrailerModeActivity.urlCacheLookup(this, item.type, item.xtreamId)
    if (cached != null) { item.resolvedUrl = cached; return }
    // Network resolve (semaphore-gated)
    val semaphore: Semaphore = resolveScope
    // Releasing in finally keeps a permit from leaking if resolution throws.
    semaphore.acquire()
    try {
        val resolved = TrailerResolution.resolveCatalogItem(this, item.xtreamId, item.type, title = item.title, year = item.year, tmdbIdHint = item.tmdbIdHint)
        // A null result leaves the item unchanged and caches nothing, so a later call tries again.
        if (resolved != null) {
            item.resolvedUrl = resolved.mp4Url
            item.ytKey = resolved.ytKey
            item.posterPath = resolved.posterPath
            TrailerModeActivity.urlCacheStore(this, item.type, item.xtreamId, resolved.mp4Url)
        }
    } finally { semaphore.release() }
}
