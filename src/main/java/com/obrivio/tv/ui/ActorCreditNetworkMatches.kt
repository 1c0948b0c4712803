/*
 * Builds movie search hits from the last cached movies VOD list, keeping only items whose
 * normalized title is in the activity's actorTitleSet, in cache order.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.ActorFilmographyCache
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem

/**
 * Extension to compute actor credit network matches from the cached movie VOD.
 */
internal fun SearchActivity.actorCreditNetworkMatches(): List<TvSearchResult> {
    // With no cached movies snapshot there is nothing to match, so the result is empty.
    val vod = VodCacheStore(this).loadLastKnown("movies")?.items ?: return emptyList()
    return vod.asSequence().mapNotNull { it.toActorCreditResult(this) }.toList()
}

private fun VodItem.toActorCreditResult(activity: SearchActivity): TvSearchResult? {
    val normalized = ActorFilmographyCache.normalizeTitle(name)
    // A title that normalizes to blank is never matched, even if the set holds a blank entry.
    if (normalized.isBlank() || normalized !in activity.actorTitleSet) return null
    return TvSearchResult(
        entry = TvSearchEntry(
            kind = TvSearchKind.MOVIE,
            id = id,
            title = name,
            categoryId = categoryId,
            imageUrl = coverUrl ?: "",
            streamType = streamType,
            containerExtension = containerExtension ?: ""
        ),
        0
    )
}
