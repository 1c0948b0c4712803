/*
 * Returns every item for a browse mode, preferring a large persisted catalog over a download of up
 * to 25_000 items. Both paths feed the per-mode in-memory item lists, and those lists are the
 * fallback if the download runs out of memory. Each path that returns items ends the same way:
 * convert, merge a "hero_" enrichment snapshot, and annotate watch state. Any exception in that
 * pipeline becomes an empty list. Blank credentials, or an empty download, also return empty.
 */
package com.obrivio.tv.ui.fire

import android.util.Log
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.network.XtreamClient

/**
 * Loads all items for [mode], either from the last known cached catalog when it is large
 * enough or from the provider in one large request. A successful download is saved to the
 * cache store and kept in the in-memory item cache.
 */
private suspend fun FireProviderRepository.fetchFullCatalog(mode: FireBrowseMode): List<FireContentItem> {
    val cacheKey = if (mode == FireBrowseMode.MOVIES) "movies" else "series"
    val type = if (mode == FireBrowseMode.MOVIES) FireContentType.MOVIE else FireContentType.SERIES

    // 1. Fast path — last known cached catalog (no server round-trip)
    val sqlCached = cacheStore.loadLastKnown(cacheKey)
    // The cache is used only when it holds more than 5_000 items; with 4_000 it is ignored and the
    // network is queried.
    if (sqlCached != null && sqlCached.items.size > 5_000) {
        when (mode) {
            // The memory list is only replaced by a larger one, so a bigger earlier download is
            // not shrunk.
            FireBrowseMode.MOVIES -> if (moviesItemsMemCache.size < sqlCached.items.size) moviesItemsMemCache = sqlCached.items
            FireBrowseMode.TV     -> if (seriesItemsMemCache.size  < sqlCached.items.size) seriesItemsMemCache  = sqlCached.items
        }
        // The snapshot is taken once and passed to the merge, rather than looked up per item.
        val enrichment = mediaCache.snapshotEnrichment("hero_")
        return runCatching {
            sqlCached.items
                .map { it.toFireItem(type) }
                .let { mergeCachedEnrichment(it, enrichment) }
                .let { annotateWatchState(it) }
        }.getOrElse { emptyList() }
    }

    // 2. Network pull — full catalog in one request
    val baseUrl  = prefs.baseUrl.trim()
    val username = prefs.username.trim()
    val password = prefs.password.trim()
    // No request is made without all three credentials.
    if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) return emptyList()

    val client = XtreamClient(baseUrl, username, password)

    // An OutOfMemoryError during the download falls back to the items already held in memory.
    val items: List<VodItem> = try {
        when (mode) {
            FireBrowseMode.MOVIES -> {
                // A failed request becomes an empty list; a categories failure alone still lets
                // the items be saved.
                val items      = client.getVodStreams(limit = 25_000).getOrElse { emptyList() }
                val categories = client.getVodCategories().getOrElse { emptyList() }
                // Saving only non-empty results keeps a failed fetch from overwriting the
                // persisted catalog.
                if (items.isNotEmpty()) {
                    cacheStore.save(
                        mode       = "movies",
                        categories = categories,
                        items      = items
                    )
                    // Unlike the fast path, a download replaces the memory list regardless of
                    // size.
                    moviesItemsMemCache = items
                }
                items
            }
            FireBrowseMode.TV -> {
                val items      = client.getSeries(limit = 25_000).getOrElse { emptyList() }
                val categories = client.getSeriesCategories().getOrElse { emptyList() }
                if (items.isNotEmpty()) {
                    cacheStore.save(
                        mode       = "series",
                        categories = categories,
                        items      = items
                    )
                    seriesItemsMemCache = items
                }
                items
            }
        }
    } catch (oom: OutOfMemoryError) {
        Log.e(tag, "fetchFullCatalog OOM mode=$mode — returning partial mem-cache", oom)
        // The fallback list is whatever an earlier fast path or download left here, possibly from
        // a previous call.
        val partial = when (mode) {
            FireBrowseMode.MOVIES -> moviesItemsMemCache
            FireBrowseMode.TV     -> seriesItemsMemCache
        }
        if (partial.isEmpty()) return emptyList()
        val enrichment = mediaCache.snapshotEnrichment("hero_")
        return runCatching {
            partial.map { it.toFireItem(type) }
                .let { mergeCachedEnrichment(it, enrichment) }
                .let { annotateWatchState(it) }
        }.getOrElse { emptyList() }
    }

    // An empty download skips enrichment and returns nothing.
    if (items.isEmpty()) return emptyList()
    val enrichment = mediaCache.snapshotEnrichment("hero_")
    return runCatching {
        items
            .map { it.toFireItem(type) }
            .let { mergeCachedEnrichment(it, enrichment) }
            .let { annotateWatchState(it) }
    }.getOrElse { emptyList() }
}
