package com.obrivio.tv.ui

/**
 * Also passes overview and series hints and returns the metadata, or null; season and episode are
 * treated as in cachedVodPauseMetadata.
 */
internal suspend fun PlayerActivity.enrichVodPauseMetadata(
        mediaType: String,
        title: String
    ): VodPauseMetadataRepository.Metadata? =
        vodPauseMetadataRepo.enrich(
            mediaType = mediaType,
            vodId = vodId,
            rawTitle = title,
            providerOverview = vodOverview,
            seriesTitle = vodSeriesTitle,
            seasonNumber = playbackSeasonNumber.takeIf { it > 0 },
            episodeNumber = playbackEpisodeNumber.takeIf { it > 0 }
        )
