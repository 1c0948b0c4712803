/*
 * Orders map entries by their Int value, largest first, because compareValues receives o2 before
 * o1.
 */
package com.obrivio.tv.ui.premium.vod

class BuildBehaviorIntEntryComparator : java.util.Comparator<Any?> {
    /**
     * Anything other than a Map.Entry with an Int value fails the cast with ClassCastException.
     */
    override fun compare(
        o1: Any?,
        o2: Any?
    ): Int = kotlin.comparisons.compareValues(
        (o2 as Map.Entry<*, *>).value as Int,
        (o1 as Map.Entry<*, *>).value as Int
    )
}
