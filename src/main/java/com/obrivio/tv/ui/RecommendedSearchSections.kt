package com.obrivio.tv.ui

import com.obrivio.tv.data.AppPreferences

/**
 * Extension to fetch recommended sections from the local index store.
 */
internal fun SearchActivity.recommendedSearchSections(): List<TvSearchSection> =
    indexStore.recommendSections(
        prefs = AppPreferences.get(this),
        perSectionCap = 16,
        totalLimit = 120,
        filterKinds = scopeKind.toKinds()
    )
