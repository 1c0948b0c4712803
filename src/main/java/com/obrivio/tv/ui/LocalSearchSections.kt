package com.obrivio.tv.ui

/**
 * Extension to search the local index store.
 */
internal fun SearchActivity.localSearchSections(q: String, kinds: Set<TvSearchKind>): List<TvSearchSection> =
    indexStore.searchSections(
        query = q,
        perSectionCap = 20,
        totalLimit = 300,
        filterKinds = kinds
    )
