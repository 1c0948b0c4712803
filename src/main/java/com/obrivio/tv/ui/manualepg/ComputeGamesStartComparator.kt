/*
 * Wraps a base comparator and breaks only its ties by computeGamesRealStart, earliest first.
 */
package com.obrivio.tv.ui.manualepg

import kotlin.comparisons.compareValues

internal class ComputeGamesStartComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A nonzero base result is final.
        val r = base.compare(a, b); if (r != 0) return r
        return compareValues(computeGamesRealStart(a as SportsActivity.GameRow), computeGamesRealStart(b as SportsActivity.GameRow))
    }
}
