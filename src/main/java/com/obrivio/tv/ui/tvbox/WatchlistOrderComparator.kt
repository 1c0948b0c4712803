/*
 * Orders VodItems by their index in watchlistIds, earliest first. Ids that are absent become
 * Int.MAX_VALUE, so they sort last and tie with each other.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.VodItem

internal class WatchlistOrderComparator(private val watchlistIds: List<String>) :
    Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem): Int =
        compareValues(
            watchlistIds.indexOf(a.id).takeIf { it >= 0 } ?: Int.MAX_VALUE,
            watchlistIds.indexOf(b.id).takeIf { it >= 0 } ?: Int.MAX_VALUE,
        )
}
