package com.obrivio.tv.ui

/**
 * Declaration order differs from the alphabetical order SearchKindNameComparator uses.
 */
enum class TvSearchKind { LIVE, MOVIE, SERIES, EPISODE }
