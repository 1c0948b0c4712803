package com.obrivio.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Preload favorites and personalized rows concurrently; returns the personalized rows result.
 */
internal suspend fun CoroutineScope.preloadAll(app: HudsonTvApp): Int {
    val favJob = async { preloadFavorites(app) }
    val persJob = async { preloadPersonalizedRows(app) }
    // Both run concurrently; favorites must finish before the rows count is returned.
    favJob.await()
    return persJob.await()
}
