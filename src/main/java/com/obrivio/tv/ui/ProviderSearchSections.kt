package com.obrivio.tv.ui

import com.obrivio.tv.data.AppPreferences

/**
 * Extension to search the provider sections of the index store.
 */
internal suspend fun SearchActivity.providerSearchSections(q: String, kinds: Set<TvSearchKind>): List<TvSearchSection> =
    indexStore.searchProviderSections(
        query = q,
        prefs = AppPreferences.get(this),
        perSectionCap = 20,
        totalLimit = 300,
        filterKinds = kinds
    )
