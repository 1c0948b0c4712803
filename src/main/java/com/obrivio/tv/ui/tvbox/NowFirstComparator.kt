/*
 * Refines a previous EPG ordering. When previous returns zero, results compare by isNow in
 * descending order, so true sorts first.
 */
package com.obrivio.tv.ui.tvbox

internal class NowFirstComparator(private val previous: Comparator<TvBoxGuideFragment.EpgResult>) :
    Comparator<TvBoxGuideFragment.EpgResult> {
    override fun compare(a: TvBoxGuideFragment.EpgResult, b: TvBoxGuideFragment.EpgResult): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        return compareValues(b.isNow, a.isNow)
    }
}
