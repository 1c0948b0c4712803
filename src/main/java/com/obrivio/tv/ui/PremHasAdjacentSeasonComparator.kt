package com.obrivio.tv.ui

import com.obrivio.tv.data.SeriesSeason

/** Orders seasons by season number. */
private val premHasAdjacentSeasonComparator: Comparator<SeriesSeason> =
    compareBy { it.seasonNumber }
