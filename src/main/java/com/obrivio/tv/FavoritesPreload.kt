package com.obrivio.tv

import com.obrivio.tv.data.LiveFavoritesCache

/**
 * Warm the live favorites cache.
 */
internal suspend fun preloadFavorites(app: HudsonTvApp) {
    // Suspends until the preload completes; exceptions propagate to the caller.
    LiveFavoritesCache.preload(app)
}
