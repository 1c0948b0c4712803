/*
 * Applies a base comparator first and falls back to ascending entry title when it returns zero.
 */
package com.obrivio.tv.ui

internal class SearchProviderTitleTieBreakComparator<T>(private val base: Comparator<T>) : Comparator<T> {
	override fun compare(a: T, b: T): Int {
		val primary = base.compare(a, b)
		if (primary != 0) return primary
		return compareValues((a as TvSearchResult).entry.title, (b as TvSearchResult).entry.title)
	}
}
