/*
 * Refines a previous EPG ordering. When previous returns zero, results compare by timeStr in
 * ascending order, and compareValues places a null first.
 */
package com.obrivio.tv.ui.tvbox

internal class TimeOrderComparator(private val previous: Comparator<TvBoxGuideFragment.EpgResult>) :
    Comparator<TvBoxGuideFragment.EpgResult> {
    override fun compare(a: TvBoxGuideFragment.EpgResult, b: TvBoxGuideFragment.EpgResult): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        return compareValues(a.timeStr, b.timeStr)
    }
}
