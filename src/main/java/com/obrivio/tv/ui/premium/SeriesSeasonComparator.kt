/*
 * Orders series seasons by ascending season number; equal numbers compare as equal.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.SeriesSeason

internal class SeriesSeasonComparator : Comparator<SeriesSeason> {
    override fun compare(a: SeriesSeason, b: SeriesSeason): Int =
        compareValues(a.seasonNumber, b.seasonNumber)
}
