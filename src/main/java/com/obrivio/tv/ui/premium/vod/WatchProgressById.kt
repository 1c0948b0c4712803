/*
 * Orders WatchProgress entries by id string in ascending, case-sensitive lexicographic order.
 */
package com.obrivio.tv.ui.premium.vod

class WatchProgressById<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as WatchProgress).id, (b as WatchProgress).id)
    }
}
