/*
 * Orders pairs by their Double second value, largest first.
 */
package com.obrivio.tv.network

class PersonPairComparator<T : Pair<*, Double>> : Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues(o2.second, o1.second)
}
