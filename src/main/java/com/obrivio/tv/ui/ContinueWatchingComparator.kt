package com.obrivio.tv.ui

import kotlin.comparisons.compareValues

// Orders (id, timestamp) pairs by their timestamp, newest first.
class ContinueWatchingComparator<T> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        val lhsTime = (lhs as Pair<*, *>).second as Long
        val rhsTime = (rhs as Pair<*, *>).second as Long
        // Arguments are swapped so newer timestamps sort first; equal times give 0.
        return compareValues(rhsTime, lhsTime)
    }
}
