package com.obrivio.tv.ui.fire

import java.util.Locale

/** Ties on the second value are broken by the lower-cased item title. */
internal fun <B : Comparable<B>> trackedSeriesComparator(): Comparator<Pair<FireContentItem, B>> =
    trackedSeriesBySecondDescending<B>().thenBy { it.first.title.lowercase(Locale.ROOT) }
