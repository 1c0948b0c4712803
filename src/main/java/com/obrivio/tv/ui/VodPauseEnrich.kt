package com.obrivio.tv.ui

/**
 * Also passes overview and series hints and returns non-null metadata; season and episode are
 * treated as in cachedVodPauseMetadata.
 */
internal suspend fun PlayerActivity.enrichVodPauseMetadata(
        mediaType: String,
        title: String
    ): VodPauseMetadataRepository.Metadata =
        vodPauseMetadataRepo.enrich(
            mediaType = mediaType,
            id = vodId,
            title = title,
            overviewHint = vodOverview,
            seriesTitle = vodSeriesTitle,
            season = playbackSeasonNumber.takeIf { it > 0 },
            episode = playbackEpisodeNumber.takeIf { it > 0 }
        )
