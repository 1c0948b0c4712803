/*
 * Sorts VodItems that newStore marks as new ahead of the rest. It queries newStore for both ids on
 * every comparison.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.VodItem
import com.obrivio.tv.ui.SeriesNewStore

internal class SeriesNewFirstComparator(private val newStore: SeriesNewStore) :
    Comparator<VodItem> {
    override fun compare(a: VodItem, b: VodItem): Int = compareValues(
        newStore.isSeriesNew(b.id),
        newStore.isSeriesNew(a.id),
    )
}
