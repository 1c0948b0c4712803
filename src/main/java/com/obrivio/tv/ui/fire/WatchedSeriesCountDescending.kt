/*
 * Orders pairs of name and count by count, largest first.
 */
package com.obrivio.tv.ui.fire

private class WatchedSeriesCountDescending : Comparator<Pair<String, Int>> {
    override fun compare(a: Pair<String, Int>, b: Pair<String, Int>): Int =
        compareValues(b.second, a.second)
}
