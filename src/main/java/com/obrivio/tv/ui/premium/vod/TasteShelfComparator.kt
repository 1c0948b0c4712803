/*
 * Sorts scored pairs by their Double score, highest first, by comparing b before a.
 */
package com.obrivio.tv.ui.premium.vod

import kotlin.Pair
import kotlin.comparisons.compareValues

internal class TasteShelfComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(a: Pair<T, Double>, b: Pair<T, Double>) = compareValues(b.second, a.second)
}
