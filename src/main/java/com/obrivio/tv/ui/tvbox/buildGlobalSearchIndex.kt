/*
 * Collects search hits across the providers in scope and both modes, reading each provider's disk
 * cache and, when that is missing or empty, fetching live and storing the result. Each hit carries
 * its provider id, a movie flag and a foreign flag derived from its category name.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.ForeignContentFilter
import com.obrivio.tv.data.PerProviderVodCache
import com.obrivio.tv.network.ProviderClient

/**
 * Every cached movie + series from every provider in scope in one list, each tagged with its source.
 * Reads the disk cache first; any provider with no/empty cache is fetched live and
 * back-filled when the fetch returned items.
 */
internal suspend fun buildGlobalSearchIndex(
    activity: VodManagerActivity
): ArrayList<VodManagerActivity.SearchHit> {
    val cache = PerProviderVodCache(activity)
    val out = ArrayList<VodManagerActivity.SearchHit>()
    // Without searchAll, only non-primary providers are searched, unless none exist, in which case
    // every provider is.
    val scope = if (activity.searchAll) activity.providers
        else activity.providers.filter { !it.isPrimary }.ifEmpty { activity.providers }
    for (p in scope) {
        for (m in PerProviderVodCache.Mode.entries) {
            var entry = cache.load(p.id, m)
            if (entry == null || entry.items.isEmpty()) {
                val client = ProviderClient.forProvider(p)
                // A failed fetch yields an empty list, so streams can still be cached with no
                // categories.
                val cats = runCatching {
                    if (m == PerProviderVodCache.Mode.MOVIES)
                        client.fetchVodCategories() else client.fetchSeriesCategories()
                }.getOrDefault(emptyList())
                val streams = runCatching {
                    if (m == PerProviderVodCache.Mode.MOVIES)
                        client.fetchVodStreams() else client.fetchSeries()
                }.getOrDefault(emptyList())
                // An empty fetch is never cached, so that provider is fetched again on the next
                // build.
                if (streams.isNotEmpty()) {
                    cache.put(p.id, m, cats, streams)
                    entry = cache.load(p.id, m)
                }
            }
            if (entry != null) {
                // Items whose category id is absent here pass null to looksForeign.
                val names = entry.categories.associate { it.id to it.name }
                val isMovie = m == PerProviderVodCache.Mode.MOVIES
                for (it in entry.items) out.add(
                    VodManagerActivity.SearchHit(it, p.id, isMovie, ForeignContentFilter.looksForeign(names[it.categoryId]))
                )
            }
        }
    }
    return out
}
