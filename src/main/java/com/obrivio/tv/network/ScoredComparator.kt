/*
 * Orders Scored entries by score, highest first, by swapping compareValues arguments.
 */
package com.obrivio.tv.network

class ScoredComparator<T : Scored> : Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues(o2.score, o1.score)
}
