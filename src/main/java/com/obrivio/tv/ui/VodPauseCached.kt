package com.obrivio.tv.ui

/**
 * A season or episode of zero or less is passed as null.
 */
internal suspend fun PlayerActivity.cachedVodPauseMetadata(
        mediaType: String,
        title: String
    ): VodPauseMetadataRepository.Metadata? =
        vodPauseMetadataRepo.readCached(
            mediaType = mediaType,
            id = vodId,
            title = title,
            season = playbackSeasonNumber.takeIf { it > 0 },
            episode = playbackEpisodeNumber.takeIf { it > 0 }
        )
