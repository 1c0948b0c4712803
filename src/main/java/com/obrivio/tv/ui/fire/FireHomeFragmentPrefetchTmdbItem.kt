/*
 * Enriches one item through the TMDB service under a shared semaphore, logging failures instead of
 * rethrowing them.
 */
package com.obrivio.tv.ui.fire

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun FireHomeFragment.prefetchTmdbItem(item: FireContentItem, scope: CoroutineScope) {
    if (!scope.isActive) return
    tmdbPrefetchSemaphore.acquire()
    try {
        runCatching {
            // Incremented before the call, so the count includes attempts that fail.
            prefetchTmdbCount++
            tmdbService.enrichTiles(listOf(item), 1)
        }
            .onFailure { logPrefetch("PREFETCH_TMDB_FAIL item=${item.id} error=${it.message}") }
    } finally {
        tmdbPrefetchSemaphore.release()
    }
}
