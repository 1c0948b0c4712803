/*
 * Orders pairs by their Long second component, largest first, via swapped arguments.
 */
package com.obrivio.tv.ui

import java.util.Comparator
import kotlin.Pair

internal class PairSecondDescendingComparator : Comparator<Pair<*, Long>> {
    override fun compare(
        o: Pair<*, Long>,
        o1: Pair<*, Long>
    ): Int = compareValues(o1.second, o.second)
}
