/*
 * Loads quick curated shelves and falls back to a single discover shelf on failure.
 */
package com.obrivio.tv.ui.premium.vod

internal suspend fun fastShelves(view: PremiumVodView): List<PremiumVodView.Shelf> =
    runCatching {
        view.fastCuratedShelves()
    }.getOrDefault(listOf(view.discoverShelf()))
