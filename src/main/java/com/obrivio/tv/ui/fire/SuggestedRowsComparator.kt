package com.obrivio.tv.ui.fire

import java.util.Locale

/** Ties on the first value are broken by the lower-cased second value. */
internal fun <A : Comparable<A>> suggestedRowsComparator(): Comparator<Triple<A, String, *>> =
    suggestedRowsByFirstDescending<A>().thenBy { it.second.lowercase(Locale.ROOT) }
