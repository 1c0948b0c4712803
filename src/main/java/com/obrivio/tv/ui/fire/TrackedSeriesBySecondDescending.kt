package com.obrivio.tv.ui.fire

/** Orders tracked series pairs by their second value, highest first. */
internal fun <B : Comparable<B>> trackedSeriesBySecondDescending(): Comparator<Pair<FireContentItem, B>> =
    compareByDescending<Pair<FireContentItem, B>> { it.second }
