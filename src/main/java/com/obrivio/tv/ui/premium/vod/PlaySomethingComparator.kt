/*
 * Orders pairs by their Double score, with the highest score first.
 */
package com.obrivio.tv.ui.premium.vod

internal class PlaySomethingComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(a: Pair<T, Double>, b: Pair<T, Double>): Int =
        b.second.compareTo(a.second)
}
