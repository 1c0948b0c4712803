/*
 * Orders TvSearchKind values by enum name, giving EPISODE, LIVE, MOVIE, SERIES.
 */
package com.obrivio.tv.ui

internal class SearchKindNameComparator<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int {
		return compareValues((a as TvSearchKind).name, (b as TvSearchKind).name)
	}
}
