/*
 * Loads game rows off the main thread and rebuilds the tabs only when the data changed; otherwise
 * it just refreshes caches. Both paths store the list in SportsActivity.cachedGames and save a
 * snapshot on a background coroutine.
 */
package com.obrivio.tv.ui.manualepg

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun SportsActivity.reloadGames() {
    val fresh = withContext(Dispatchers.IO) { loadFreshGames() }
    // Stops if the activity is closing, so no UI work is done for it.
    if (isFinishing) return
    // An empty result keeps the current games instead of clearing the tabs.
    if (fresh.isEmpty()) return
    if (sameGames(fresh, games)) {
        // Same data — keep the visual tree as-is. Just refresh the caches.
        SportsActivity.cachedGames = fresh
        lifecycleScope.launch(Dispatchers.IO) { saveFreshGames(fresh) }
        return
    }
    games = fresh
    SportsActivity.cachedGames = fresh
    lifecycleScope.launch(Dispatchers.IO) { saveFreshGamesSecond(fresh) }
    // The tab cache is cleared before buildTabs so cached tabs are not reused.
    invalidateTabCache()
    buildTabs()
    // Any failure here is ignored, leaving the rebuilt tabs in place.
    runCatching {
        val fallbackLines = withContext(Dispatchers.IO) { fallbackLinesForFresh(fresh) }
        ticker.setFallback(fallbackLines)
    }
}
