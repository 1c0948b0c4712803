/*
 * Orders show items by ascending nextStartMs, so the earliest next start comes first.
 */
package com.obrivio.tv.ui.manualepg

class NextStartMsComparator<T> : Comparator<ScheduleSearchActivity.ShowItem> {
    override fun compare(a: ScheduleSearchActivity.ShowItem, b: ScheduleSearchActivity.ShowItem): Int {
        return compareValues(a.nextStartMs, b.nextStartMs)
    }
}
