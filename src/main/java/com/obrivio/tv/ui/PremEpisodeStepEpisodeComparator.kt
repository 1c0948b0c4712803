package com.obrivio.tv.ui

import com.obrivio.tv.data.SeriesEpisodeDetail

/** Orders episodes by episode number. */
private val premEpisodeStepEpisodeComparator: Comparator<SeriesEpisodeDetail> =
    compareBy { it.episodeNumber }
