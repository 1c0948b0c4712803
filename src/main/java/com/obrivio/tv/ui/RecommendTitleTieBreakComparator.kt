/*
 * Applies a base comparator and, when it returns a tie, orders the TvSearchResult elements by
 * entry title.
 */
package com.obrivio.tv.ui

internal class RecommendTitleTieBreakComparator<T>(private val base: Comparator<T>) : Comparator<T> {
	override fun compare(a: T, b: T): Int {
		val primary = base.compare(a, b)
		if (primary != 0) return primary
		return compareValues((a as TvSearchResult).entry.title, (b as TvSearchResult).entry.title)
	}
}
