/*
 * Chains onto a base comparator and calls act.startMsFor only when base returns 0.
 */
package com.obrivio.tv.ui.manualepg

import kotlin.comparisons.compareValues

/** SportsActivity#leagueGames — ties broken by start time, soonest first. */
internal class LeagueGamesSecondStartComparator<T>(private val base: Comparator<T>, private val act: SportsActivity) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = base.compare(a, b); if (c != 0) return c
        // For example, starts of 5000 and 3000 compare positive, so the 3000 game goes first.
        return compareValues(act.startMsFor(a as SportsActivity.GameRow), act.startMsFor(b as SportsActivity.GameRow))
    }
}
