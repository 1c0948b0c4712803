/*
 * Orders TMDB episode metadata by ascending episode number, using compareValues on the episode
 * numbers.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.TmdbClient

internal class TvEpisodeMetaComparator : Comparator<TmdbClient.TvEpisodeMeta> {
    override fun compare(a: TmdbClient.TvEpisodeMeta, b: TmdbClient.TvEpisodeMeta): Int =
        compareValues(a.episodeNumber, b.episodeNumber)
}
