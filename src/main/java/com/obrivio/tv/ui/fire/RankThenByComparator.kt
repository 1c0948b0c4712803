/*
 * Sorts by a given comparator, then breaks ties by item title.
 */
package com.obrivio.tv.ui.fire

class RankThenByComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val base = comparator.compare(left, right)
        if (base != 0) return base
        // Ties assume each element is a Pair whose first is a FireContentItem; other types throw
        // ClassCastException.
        val l = left as Pair<*, *>
        val r = right as Pair<*, *>
        val li = l.first as FireContentItem
        val ri = r.first as FireContentItem
        return compareValues(li.title, ri.title)
    }
}
