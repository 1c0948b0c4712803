/*
 * Orders search results by score, highest first, using reversed comparison arguments.
 */
package com.obrivio.tv.ui

import java.util.Comparator

internal class RecommendScoreDescendingComparator : Comparator<TvSearchResult> {
    override fun compare(
        o: TvSearchResult,
        o1: TvSearchResult
    ): Int = compareValues(o1.score, o.score)
}
