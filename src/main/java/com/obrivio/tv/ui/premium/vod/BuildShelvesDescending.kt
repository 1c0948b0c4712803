/*
 * Orders Pairs by their Double second value, descending, since b's value is compared against a's.
 */
package com.obrivio.tv.ui.premium.vod

class BuildShelvesDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Pair<*, Double>).second, (a as Pair<*, Double>).second)
    }
}
