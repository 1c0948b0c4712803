package com.obrivio.tv.ui

import com.obrivio.tv.data.SeriesSeason

/** Orders seasons by season number. */
private val premEpisodeStepSeasonComparator: Comparator<SeriesSeason> =
    compareBy { it.seasonNumber }
