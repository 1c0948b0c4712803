/*
 * Fills the cache for the other browse mode when its last-known item list is empty, so switching
 * modes need not wait on the provider.
 */
package com.obrivio.tv.ui.fire

import android.util.Log

internal suspend fun FireProviderRepository.crossPreloadOtherMode(currentMode: FireBrowseMode) {
    val otherModeKey = if (currentMode == FireBrowseMode.MOVIES) "series" else "movies"
    val otherItems = cacheStore.loadLastKnown(otherModeKey)?.items.orEmpty()
    // Skips the provider call when the other mode already has cached items.
    if (otherItems.isNotEmpty()) return
    Log.d(tag, "CROSS_PRELOAD start other=$otherModeKey")
    // Load failures are swallowed, so "done" is logged even when the load failed.
    runCatching {
        when (currentMode) {
            FireBrowseMode.MOVIES -> loadSeriesFromProvider()
            FireBrowseMode.TV -> loadMoviesFromProvider()
        }
    }
    Log.d(tag, "CROSS_PRELOAD done other=$otherModeKey")
}
