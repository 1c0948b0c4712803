package com.obrivio.tv.ui

import com.obrivio.tv.data.SeriesEpisodeDetail

/** Orders episodes by episode number. */
private val premHasAdjacentEpisodeComparator: Comparator<SeriesEpisodeDetail> =
    compareBy { it.episodeNumber }
