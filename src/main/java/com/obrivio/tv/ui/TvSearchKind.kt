package com.obrivio.tv.ui

/**
 * Declaration order differs from the alphabetical order SearchSectionsSortedBy uses.
 */
enum class TvSearchKind { LIVE, MOVIE, SERIES, EPISODE }
