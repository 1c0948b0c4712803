/*
 * Orders taste cards by moodLineupScore, highest first, with the weights, maxW, mood and topSet
 * fixed when the comparator is built.
 */
package com.obrivio.tv.ui.premium.vod

class MoodLineupCardComparator(
    private val weights: Map<String, Double>,
    private val maxW: Double,
    private val mood: TasteActivity.Mood,
    private val topSet: Set<String>
) : java.util.Comparator<Any?> {
    /**
     * Both cards are rescored on each comparison, so one sort calls moodLineupScore many times per
     * card.
     */
    override fun compare(
        o1: Any?,
        o2: Any?
    ): Int = kotlin.comparisons.compareValues(
        moodLineupScore(weights, maxW, mood, topSet, o2 as TasteActivity.TasteCard),
        moodLineupScore(weights, maxW, mood, topSet, o1 as TasteActivity.TasteCard)
    )
}
