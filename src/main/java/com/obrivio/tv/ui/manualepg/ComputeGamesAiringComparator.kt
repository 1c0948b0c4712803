package com.obrivio.tv.ui.manualepg

import kotlin.comparisons.compareValues

/** SportsActivity#computeGames — games airing now (within 210 minutes of their start) sort first. */
internal class ComputeGamesAiringComparator<T>(private val now: Long) : Comparator<T> {
    /**
     * b is passed before a because false sorts first, so airing games lead; the window is 210
     * minutes, or 12,600,000 ms past the real start.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        run { val c = computeGamesRealStart(b as SportsActivity.GameRow); now >= c && now < c + 210L * 60_000L },
        run { val c = computeGamesRealStart(a as SportsActivity.GameRow); now >= c && now < c + 210L * 60_000L }
    )
}
