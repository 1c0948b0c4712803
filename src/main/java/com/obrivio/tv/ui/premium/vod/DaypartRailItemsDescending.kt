/*
 * Sorts Pairs by their Double second value from high to low, so 0.9 comes before 0.4.
 */
package com.obrivio.tv.ui.premium.vod

class DaypartRailItemsDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Pair<*, Double>).second, (a as Pair<*, Double>).second)
    }
}
