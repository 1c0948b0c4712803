/*
 * Keeps the previous comparator's verdict whenever it is non-zero. On ties, items earlier in
 * followedIds sort first.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.VodItem

internal class FollowedOrderTiebreakComparator(
    private val previous: Comparator<VodItem>,
    private val followedIds: List<String>,
) : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        // Each call does a linear indexOf scan. Ids that are not followed become Int.MAX_VALUE, so
        // they go after all followed items.
        val ai = followedIds.indexOf(a.id).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val bi = followedIds.indexOf(b.id).takeIf { it >= 0 } ?: Int.MAX_VALUE
        return compareValues(ai, bi)
    }
}
