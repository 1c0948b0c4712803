/*
 * Sorts taste cards best first by genre match against the given weights plus a small rating bonus,
 * recomputing both scores on each comparison.
 */
package com.obrivio.tv.ui.premium.vod

class PickForSlotCardComparator(
    private val weights: Map<String, Double>
) : java.util.Comparator<Any?> {
    override fun compare(
        o1: Any?,
        o2: Any?
    ): Int {
        // cardScore：genreMatch + rating/10×0.3，分高者在前．
        fun cardScore(c: TasteActivity.TasteCard): Double =
            TasteDna.genreMatch(c.genres, weights) + (c.rating / 10.0) * 0.3
        // Example: match 0.4 with rating 9 scores 0.67, ahead of match 0.5 with rating 4 at 0.62;
        // equal scores return 0.
        return kotlin.comparisons.compareValues(
        cardScore(o2 as TasteActivity.TasteCard),
        cardScore(o1 as TasteActivity.TasteCard)
    ) }
}
