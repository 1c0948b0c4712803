/*
 * Orders Pairs by their Int second value, highest first, because b is compared before a.
 */
package com.obrivio.tv.ui.premium.vod

class BecauseYouWatchedShelfDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Pair<*, Int>).second, (a as Pair<*, Int>).second)
    }
}
