/*
 * Counts and logs a row prefetch, then runs it, logging failures instead of rethrowing.
 */
package com.obrivio.tv.ui.fire

internal suspend fun FireHomeFragment.prefetchRowWindowLogged(
    key: String,
    reason: String,
    rowIndex: Int
) {
    // Counted before the attempt, so failed prefetches are included.
    prefetchStartedCount += 1
    logPrefetch("PREFETCH_STARTED rowKey=$key reason=$reason")
    runCatching {
        prefetchRowWindow(rowIndex)
    }.onFailure {
        logPrefetch("PREFETCH_FAILED rowKey=$key error=${it.message}")
    }
}
