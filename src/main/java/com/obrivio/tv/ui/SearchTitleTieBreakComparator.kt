/*
 * Breaks ties of the wrapped comparator by comparing the TvSearchResult entry titles in natural
 * string order.
 */
package com.obrivio.tv.ui

internal class SearchTitleTieBreakComparator<T>(private val base: Comparator<T>) : Comparator<T> {
	override fun compare(a: T, b: T): Int {
		val primary = base.compare(a, b)
		if (primary != 0) return primary
		return compareValues((a as TvSearchResult).entry.title, (b as TvSearchResult).entry.title)
	}
}
