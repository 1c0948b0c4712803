/*
 * Marks the current item as visited in the queue engine, then asks it to prebuild a queue from the
 * activity's playback state: content type, mode, title, cover, series position, playlist flag and
 * session.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.QueueEngine

internal suspend fun PlayerActivity.scheduleQueuePrebuild(contentType: String, currentId: String) {
        // This runs before prebuild, so the visit is recorded even if prebuild throws.
        queueEngine.markVisited(contentType, currentId)
        // Mode falls back to "movies" when vodMode is null, and autoplay is always off here.
        queueEngine.prebuild(
            QueueEngine.BuildInput(
                contentType = contentType,
                vodMode = vodMode ?: "movies",
                currentId = currentId,
                currentTitle = safeContinueTitle(),
                currentCover = safeContinuePoster(),
                seriesId = playbackSeriesId,
                seasonNumber = playbackSeasonNumber,
                episodeNumber = playbackEpisodeNumber,
                startedFromPlaylist = playlistMode,
                startedFromAutoplay = false,
                sessionId = queueSessionId
            )
        )
    }
