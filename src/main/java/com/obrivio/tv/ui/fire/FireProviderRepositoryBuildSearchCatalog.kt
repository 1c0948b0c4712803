/*
 * Resolves the search catalog for one browse mode by trying, in order, the in-session result
 * (unless forceRefresh), the persisted cache (fresh, then last known) and finally a capped network
 * request. Whichever list wins goes through the same pipeline: conversion, enrichment merge,
 * watch-state annotation, optional English filtering, de-duplication and sorting. The result is
 * written to the mode's session field before returning.
 */
package com.obrivio.tv.ui.fire

import com.obrivio.tv.data.VodItem
import com.obrivio.tv.network.XtreamClient
import java.util.Locale

/**
 * Builds the search catalog for MOVIES or TV from the session cache, the local cache or the network.
 * Returns the items de-duplicated and sorted by title.
 */
private suspend fun FireProviderRepository.buildSearchCatalog(
    forceRefresh: Boolean,
    mode: FireBrowseMode
): List<FireContentItem> {
    if (!forceRefresh) {
        val sessionCatalog = getSessionSearchCatalog(mode)
        if (sessionCatalog != null) return sessionCatalog
    }

    val cacheKey = if (mode == FireBrowseMode.MOVIES) "movies" else "series"
    val items: List<VodItem>
    var categoryMap: Map<String, String> = emptyMap()

    // The fresh entry is tried before the last known one; forceRefresh skips both, forcing the
    // network path.
    val cached = if (!forceRefresh) {
        cacheStore.load(cacheKey) ?: cacheStore.loadLastKnown(cacheKey)
    } else null

    // A cached entry with no items counts as a miss and falls through to the network.
    if (cached != null && cached.items.isNotEmpty()) {
        items = cached.items
        if (prefs.englishOnlyContent) {
            // Only the cache path fills this id-to-name map, so after a network load the English
            // filter sees an empty map.
            categoryMap = cached.categories.associate { it.id.trim() to it.name.trim() }
        }
    } else {
        val baseUrl = prefs.baseUrl.trim()
        val username = prefs.username.trim()
        val password = prefs.password.trim()
        // Missing credentials return an empty list without touching the session field.
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) return emptyList()
        val client = XtreamClient(baseUrl, username, password)
        items = when (mode) {
            // A failed request yields an empty list, which still flows through the pipeline and
            // gets stored.
            FireBrowseMode.MOVIES -> client.getVodStreams(categoryId = "", limit = 3_000).getOrElse { emptyList() }
            FireBrowseMode.TV -> client.getSeries(categoryId = "", limit = 3_000).getOrElse { emptyList() }
        }
    }

    val type = if (mode == FireBrowseMode.MOVIES) FireContentType.MOVIE else FireContentType.SERIES

    val searchItems = items
        .map { it.toFireItem(type) }
        .let { mergeCachedEnrichment(it) }
        .let { annotateWatchState(it) }
        .let { list -> if (prefs.englishOnlyContent) list.filter { isEnglishFireItem(it, categoryMap) } else list }
        .distinctBy { item -> "${item.type}:${item.id}" }
        .sortedBy { it.title.lowercase(Locale.ROOT) }

    // Stored even when empty.
    when (mode) {
        FireBrowseMode.MOVIES -> movieSearchCatalogCache = searchItems
        FireBrowseMode.TV -> seriesSearchCatalogCache = searchItems
    }
    return searchItems
}
