/*
 * Orders map entries by their Long value, largest first, using swapped arguments.
 */
package com.obrivio.tv.ui

import java.util.Comparator

internal class EntryValueDescendingComparator : Comparator<Map.Entry<*, Long>> {
    override fun compare(
        o: Map.Entry<*, Long>,
        o1: Map.Entry<*, Long>
    ): Int = compareValues(o1.value, o.value)
}
