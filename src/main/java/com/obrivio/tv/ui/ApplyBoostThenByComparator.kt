/*
 * Wraps a comparator and breaks its ties by ascending entry title, so every compared element must
 * be a TvSearchResult.
 */
package com.obrivio.tv.ui

import kotlin.comparisons.compareValues

internal class ApplyBoostThenByComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val base = comparator.compare(a, b)
        if (base != 0) return base
        return compareValues((a as TvSearchResult).entry.title, (b as TvSearchResult).entry.title)
    }
}
