/*
 * Orders items by descending score, treating ids absent from the map as zero.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem

internal class LocalKMoviesComparator(private val scores: Map<String, Double>) : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem): Int =
        (scores[b.id] ?: 0.0).compareTo(scores[a.id] ?: 0.0)
}
