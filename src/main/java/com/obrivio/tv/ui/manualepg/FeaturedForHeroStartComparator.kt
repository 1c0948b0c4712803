/*
 * Breaks ties in the base comparator by act.startMsFor, earlier start first.
 */
package com.obrivio.tv.ui.manualepg

import kotlin.comparisons.compareValues

internal class FeaturedForHeroStartComparator<T>(private val base: Comparator<T>, private val act: SportsActivity) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A nonzero base result is returned unchanged.
        val c = base.compare(a, b); if (c != 0) return c
        return compareValues(act.startMsFor(a as SportsActivity.GameRow), act.startMsFor(b as SportsActivity.GameRow))
    }
}
