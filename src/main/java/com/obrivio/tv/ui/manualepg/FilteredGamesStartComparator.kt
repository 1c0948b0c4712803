/*
 * Wraps a base comparator and calls act.startMsFor only when base returns 0.
 */
package com.obrivio.tv.ui.manualepg

import kotlin.comparisons.compareValues

/** SportsActivity#filteredGames — ties broken by start time, soonest first. */
internal class FilteredGamesStartComparator<T>(private val base: Comparator<T>, private val act: SportsActivity) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = base.compare(a, b); if (c != 0) return c
        // For example, starts of 1000 and 2000 compare negative, so the 1000 game goes first.
        return compareValues(act.startMsFor(a as SportsActivity.GameRow), act.startMsFor(b as SportsActivity.GameRow))
    }
}
