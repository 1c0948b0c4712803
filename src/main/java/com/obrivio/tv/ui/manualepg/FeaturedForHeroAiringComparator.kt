/*
 * Extends a base comparator so that airing status at the fixed now decides only when base returns
 * 0.
 */
package com.obrivio.tv.ui.manualepg

import kotlin.comparisons.compareValues

/** SportsActivity#featuredForHero — games airing now sort first. */
internal class FeaturedForHeroAiringComparator<T>(private val base: Comparator<T>, private val act: SportsActivity, private val now: Long) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = base.compare(a, b); if (c != 0) return c
        // The swap puts airing games first; two airing or two idle games stay tied.
        return compareValues(act.isAiringNow(b as SportsActivity.GameRow, now), act.isAiringNow(a as SportsActivity.GameRow, now))
    }
}
