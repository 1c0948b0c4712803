package com.obrivio.tv.ui.DVR

/** Sorts pairs by second descending. */
class DescendingBySecondComparator<T> : Comparator<Any> {

    override fun compare(o: Any, o1: Any): Int {
        // Arguments are swapped for descending order; anything not a Pair with a Long second
        // throws.
        return compareValues(
            (o1 as Pair<*, *>).second as Long,
            (o as Pair<*, *>).second as Long
        )
    }
}
