package com.obrivio.tv.ui

import com.obrivio.tv.data.AppPreferences

/**
 * Extension to search the provider sections of the index store.
 */
internal suspend fun SearchActivity.providerSearchSections(q: String, kinds: Set<TvSearchKind>): List<TvSearchSection> =
    indexStore.searchProviderSections(
        query = q,
        settings = AppPreferences.get(this),
        limitPerSection = 20,
        limitTotal = 300,
        kinds = kinds
    )
