/*
 * Orders map entries by Double value, highest first; compareValues gets o2 before o1, so 3.5
 * precedes 1.2.
 */
package com.obrivio.tv.ui.premium.vod

class BuildTasteCardDoubleEntryComparator : java.util.Comparator<Any?> {
    override fun compare(
        o1: Any?,
        o2: Any?
    ): Int = kotlin.comparisons.compareValues(
        (o2 as Map.Entry<*, *>).value as Double,
        (o1 as Map.Entry<*, *>).value as Double
    )
}
