package com.obrivio.tv.ui

import com.obrivio.tv.data.AppPreferences

/**
 * Extension to fetch recommended sections from the local index store.
 */
internal fun SearchActivity.recommendedSearchSections(): List<TvSearchSection> =
    indexStore.recommendSections(
        settings = AppPreferences.get(this),
        limitPerSection = 16,
        limitTotal = 120,
        kinds = scopeKind.toKinds()
    )
