/*
 * Ranks taste cards by the activity's rescoreGemScore, highest first, passing the same weights,
 * top1 and topSet to every comparison.
 */
package com.obrivio.tv.ui.premium.vod

class RescoreGemCardComparator(
    private val weights: Map<String, Double>,
    private val activity: TasteActivity,
    private val top1: String,
    private val topSet: Set<String>
) : java.util.Comparator<Any?> {
    /**
     * o2 is scored first, so a card scoring 0.8 sorts ahead of one scoring 0.3.
     */
    override fun compare(
        o1: Any?,
        o2: Any?
    ): Int = kotlin.comparisons.compareValues(
        activity.rescoreGemScore(weights, top1, topSet, o2 as TasteActivity.TasteCard),
        activity.rescoreGemScore(weights, top1, topSet, o1 as TasteActivity.TasteCard)
    )
}
