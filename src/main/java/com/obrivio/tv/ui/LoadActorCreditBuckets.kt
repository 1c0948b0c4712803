/*
 * Turns an actor's normalized title keys into movie and series results by matching them against
 * the last cached catalogs. Each catalog is read only when its key set is non-empty, and each
 * matching VodItem becomes a result with score zero.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem

internal suspend fun loadActorCreditBuckets(
    s: SearchActivity,
    movieKeys: Set<String>,
    seriesKeys: Set<String>
): ActorCreditBuckets {
    val store = VodCacheStore(s)
    val movies = if (movieKeys.isEmpty()) emptyList<TvSearchResult>()
    else {
        // A failed or absent cache read gives no items instead of throwing, so the bucket is
        // simply empty.
        val items = runCatching { store.loadLastKnown("movies")?.items }.getOrNull().orEmpty()
        // Cache order is kept, and every item whose key matches is included, so entries that share
        // a title all appear.
        items.asSequence().mapNotNull { v -> movieResult(movieKeys, v) }.toList()
    }
    val series = if (seriesKeys.isEmpty()) emptyList<TvSearchResult>()
    else {
        val items = runCatching { store.loadLastKnown("series")?.items }.getOrNull().orEmpty()
        items.asSequence().mapNotNull { v -> seriesResult(seriesKeys, v) }.toList()
    }
    return ActorCreditBuckets(movies, series)
}

private fun movieResult(movieKeys: Set<String>, v: VodItem): TvSearchResult? {
    val key = MergedVodCatalog.normalizeMovieKey(v.name)
    // The blank check stops a name that normalizes to nothing from matching, even when the key set
    // holds a blank key.
    if (key.isBlank() || !movieKeys.contains(key)) return null
    return TvSearchResult(
        entry = TvSearchEntry(
            kind = TvSearchKind.MOVIE,
            id = v.id,
            title = v.name,
            categoryId = v.categoryId,
            imageUrl = v.coverUrl.orEmpty(),
            streamType = v.streamType,
            containerExtension = v.containerExtension.orEmpty()
        ),
        score = 0
    )
}

private fun seriesResult(seriesKeys: Set<String>, v: VodItem): TvSearchResult? {
    val key = MergedVodCatalog.normalizeSeriesKey(v.name)
    if (key.isBlank() || !seriesKeys.contains(key)) return null
    return TvSearchResult(
        entry = TvSearchEntry(
            kind = TvSearchKind.SERIES,
            id = v.id,
            title = v.name,
            categoryId = v.categoryId,
            imageUrl = v.coverUrl.orEmpty(),
            streamType = v.streamType,
            containerExtension = v.containerExtension.orEmpty()
        ),
        score = 0
    )
}
