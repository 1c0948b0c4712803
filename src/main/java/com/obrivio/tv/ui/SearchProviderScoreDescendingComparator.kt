/*
 * Orders TvSearchResult elements by score, highest first, by swapping the arguments.
 */
package com.obrivio.tv.ui

internal class SearchProviderScoreDescendingComparator<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int {
		return compareValues((b as TvSearchResult).score, (a as TvSearchResult).score)
	}
}
