/*
 * Sorts by a given comparator, then breaks ties with newer parsed years first.
 */
package com.obrivio.tv.ui.fire

class RankThenByYearDescendingComparator<T>(
    private val comparator: Comparator<T>,
    private val repository: FireProviderRepository
) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val base = comparator.compare(left, right)
        if (base != 0) return base
        val l = left as Pair<*, *>
        val r = right as Pair<*, *>
        val li = l.first as FireContentItem
        val ri = r.first as FireContentItem
        val ly = repository.parseYear(li.year)
        val ry = repository.parseYear(ri.year)
        // Arguments are swapped to get descending order. Under compareValues, an item whose year
        // parses to null sorts after one with a year.
        return compareValues(ry, ly) // newest year first when rank ties
    }
}
