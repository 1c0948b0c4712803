/*
 * Wraps a comparator and breaks its ties by score, highest first: with scores 5 and 3, the 5 sorts
 * first.
 */
package com.obrivio.tv.ui

import kotlin.comparisons.compareValues

internal class ApplyBoostThenByDescendingComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val base = comparator.compare(a, b)
        if (base != 0) return base
        return compareValues((b as TvSearchResult).score, (a as TvSearchResult).score)
    }
}
