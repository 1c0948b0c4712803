/*
 * Sorts Pairs in descending order of their Double second value by comparing b's value with a's.
 */
package com.obrivio.tv.ui.premium.vod

class FastTop10Descending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Pair<*, Double>).second, (a as Pair<*, Double>).second)
    }
}
