package com.obrivio.tv.ui.manualepg

import kotlin.comparisons.compareValues

/** SportsActivity#filteredGames — games whose title carries a start time
 *  sort before timeless titles. */
internal class FilteredGamesTitleStartComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A title start of 0 or less counts as having no time.
        val ad = SportsActivity.titleStartMs((a as SportsActivity.GameRow).hit.title) > 0L
        val bd = SportsActivity.titleStartMs((b as SportsActivity.GameRow).hit.title) > 0L
        // Reversed order puts timed titles before timeless ones.
        return compareValues(bd, ad)
    }
}
