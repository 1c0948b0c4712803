/*
 * Puts Pairs with the higher Double second value first, and equal values compare as zero.
 */
package com.obrivio.tv.ui.premium.vod

class CuratedShelvesDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Pair<*, Double>).second, (a as Pair<*, Double>).second)
    }
}
