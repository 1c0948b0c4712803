package com.obrivio.tv.ui

import kotlin.comparisons.compareValues
import kotlin.random.Random

/** Orders pairs descending by a random score plus a nudge proportional to the pair's value relative to maxS. */
internal class TasteNudgeComparator<T>(
    private val rnd: kotlin.random.Random,
    private val nudge: Double,
    private val maxS: Double,
) : Comparator<Pair<T, Number>> {
    /**
     * Arguments are swapped so higher scores sort first. A value equal to maxS adds the full
     * nudge, and maxS must be nonzero.
     */
    override fun compare(o1: Pair<T, Number>, o2: Pair<T, Number>): Int =
        compareValues(score(o2), score(o1))

    private val scores = HashMap<Pair<T, Number>, Double>()

    private fun score(p: Pair<T, Number>): Double =
        scores.getOrPut(p) { rnd.nextDouble() + nudge * (p.second.toDouble() / maxS) }
}
