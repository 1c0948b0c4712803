/*
 * Orders Pair values by their Long second element, largest first, by comparing b against a.
 */
package com.obrivio.tv.ui.DVR

/** Sorts pairs by second descending. */
class DescendingBySecondComparator<T> : Comparator<Any> {

    override fun compare(a: Any, b: Any): Int {
        return compareValues(
            (b as Pair<*, *>).second as Long,
            (a as Pair<*, *>).second as Long
        )
    }
}
