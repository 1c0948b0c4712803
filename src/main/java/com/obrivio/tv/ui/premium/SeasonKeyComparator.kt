/*
 * Sorts map entries ascending by nullable Int key; compareValues puts null keys first.
 */
package com.obrivio.tv.ui.premium

import java.util.Comparator

class SeasonKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as Map.Entry<*, *>).key as Int?,
        (b as Map.Entry<*, *>).key as Int?,
    )
}
