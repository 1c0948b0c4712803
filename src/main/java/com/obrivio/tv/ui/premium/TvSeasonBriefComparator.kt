/*
 * Orders TMDB season summaries by ascending season number, using compareValues on the season
 * numbers.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.TmdbClient

internal class TvSeasonBriefComparator : Comparator<TmdbClient.TvSeasonBrief> {
    override fun compare(a: TmdbClient.TvSeasonBrief, b: TmdbClient.TvSeasonBrief): Int =
        compareValues(a.seasonNumber, b.seasonNumber)
}
