package com.obrivio.tv.ui.fire

/** Orders suggested-row triples by their first value, highest first. */
internal fun <A : Comparable<A>> suggestedRowsByFirstDescending(): Comparator<Triple<A, String, *>> =
    compareByDescending<Triple<A, String, *>> { it.first }
