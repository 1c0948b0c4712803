/*
 * Ranks TvSearchResult elements with higher scores before lower ones, and equal scores compare as
 * zero.
 */
package com.obrivio.tv.ui

internal class SearchScoreDescendingComparator<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int {
		return compareValues((b as TvSearchResult).score, (a as TvSearchResult).score)
	}
}
