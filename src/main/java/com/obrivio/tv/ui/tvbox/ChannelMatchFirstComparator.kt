/*
 * Sorts EPG results by isChannelMatch in descending order, so true comes before false; equal
 * values tie.
 */
package com.obrivio.tv.ui.tvbox

internal class ChannelMatchFirstComparator : Comparator<TvBoxGuideFragment.EpgResult> {
    override fun compare(a: TvBoxGuideFragment.EpgResult, b: TvBoxGuideFragment.EpgResult) =
        compareValues(b.isChannelMatch, a.isChannelMatch)
}
