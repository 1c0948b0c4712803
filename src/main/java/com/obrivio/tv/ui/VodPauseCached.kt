/*
 * Reads cached VodPause metadata for the current vodId, passing season and episode numbers of zero
 * or below as null.
 */
package com.obrivio.tv.ui

internal suspend fun PlayerActivity.cachedVodPauseMetadata(
        mediaType: String,
        title: String
    ): VodPauseMetadataRepository.Metadata? =
        vodPauseMetadataRepo.readCached(
            mediaType = mediaType,
            vodId = vodId,
            title = title,
            seasonNumber = playbackSeasonNumber.takeIf { it > 0 },
            episodeNumber = playbackEpisodeNumber.takeIf { it > 0 }
        )
