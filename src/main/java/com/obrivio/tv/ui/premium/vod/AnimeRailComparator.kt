/*
 * Orders items by descending score from the map, treating missing ids as 0.0.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem

private class AnimeRailComparator(
    private val scores: Map<String, Double>,
) : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem) =
        compareValues(scores[b.id] ?: 0.0, scores[a.id] ?: 0.0)
}
