package com.obrivio.tv.ui.manualepg

/** Re-draw the live state + banner/ticker after an ESPN enrichment pass. */
internal fun SportsActivity.refreshAfterEnrich(hasLive: Boolean) {
    // Drop cached tab content first so the rebuild below picks up the new overrides.
    invalidateTabCache()
    // Re-render when something is live or we're on the Live tab, now that real state is known.
    if (hasLive || currentTab == "live") rebuildCurrentTabPreservingFocus()
    // Apply the freshly-synced start time to whatever is hero'd right now.
    heroGame?.let { updateHeroInfo(it) }
    updateTickerGlow(hasLive)
    refreshMosaicBanner()
    probeMosaicHealth()
}
