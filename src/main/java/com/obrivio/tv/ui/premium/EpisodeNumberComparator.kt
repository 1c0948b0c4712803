/*
 * Orders episodes ascending by their episodeNumber using compareValues, for sorting episode lists.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.SeriesEpisodeDetail
import java.util.Comparator

class EpisodeNumberComparator : Comparator<SeriesEpisodeDetail> {
    override fun compare(a: SeriesEpisodeDetail, b: SeriesEpisodeDetail): Int =
        compareValues(a.episodeNumber, b.episodeNumber)

}
