/*
 * Sorts search entries alphabetically by title, ignoring case through US-locale lowercasing first.
 */
package com.obrivio.tv.ui

import java.util.Comparator
import java.util.Locale

internal class TvSearchEntryTitleComparator : Comparator<TvSearchEntry> {
    override fun compare(
        o: TvSearchEntry,
        o1: TvSearchEntry
    ): Int = compareValues(o.title.lowercase(Locale.US), o1.title.lowercase(Locale.US))
}
