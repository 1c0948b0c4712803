package com.obrivio.tv.ui

import com.obrivio.tv.data.QueueEngine

internal suspend fun PlayerActivity.scheduleQueuePrebuild(contentType: String, currentId: String) {
        // The current item is marked visited before the prebuild is requested.
        queueEngine.markVisited(contentType, currentId)
        // Mode falls back to "movies" when vodMode is null, and shuffle is always off here.
        queueEngine.prebuild(
            QueueEngine.BuildInput(
                contentType = contentType,
                mode = vodMode ?: "movies",
                currentId = currentId,
                currentTitle = safeContinueTitle(),
                currentPoster = safeContinuePoster(),
                seriesId = playbackSeriesId,
                seasonNumber = playbackSeasonNumber,
                episodeNumber = playbackEpisodeNumber,
                playlistMode = playlistMode,
                shuffle = false,
                sessionId = queueSessionId
            )
        )
    }
