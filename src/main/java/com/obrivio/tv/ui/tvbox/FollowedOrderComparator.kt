/*
 * Refines a previous VodItem ordering. Only when previous returns zero are the two items ranked by
 * their index in followedIds.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.VodItem

internal class FollowedOrderComparator(
    private val previous: Comparator<VodItem>,
    private val followedIds: List<String>,
) : Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        // An id missing from followedIds maps to Int.MAX_VALUE. For example, index 2 against a
        // missing id gives a negative result, and two missing ids tie.
        val ai = followedIds.indexOf(a.id).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val bi = followedIds.indexOf(b.id).takeIf { it >= 0 } ?: Int.MAX_VALUE
        return compareValues(ai, bi)
    }
}
