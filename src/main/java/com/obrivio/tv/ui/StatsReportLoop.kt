/*
 * Polls the shared player every five seconds and sends video format and buffer figures to
 * PlaybackTracker, stopping once no player exists.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.admin.PlaybackTracker
import kotlinx.coroutines.delay

internal suspend fun runStatsReportLoop() {
    // Report playback metrics every 5 seconds while a player exists.
    val statsIntervalMs = 5000L
    while (true) {
        delay(statsIntervalMs)
        val exo = LivePlaybackManager.player ?: break
        val format = exo.videoFormat
        // A missing or non-positive bitrate is reported as 0.
        val bitrate = format?.bitrate?.toLong()?.takeIf { it > 0 } ?: 0L
        val codec = format?.codecs
        val width = format?.width ?: 0
        val height = format?.height ?: 0
        // Buffered-ahead time, e.g. 12000 − 9000 = 3000 ms; negative becomes 0, and paused reports
        // 0.
        val bufferedMs = if (exo.isPlaying) {
            (exo.bufferedPosition - exo.currentPosition).coerceAtLeast(0L)
        } else {
            0L
        }
        PlaybackTracker.updateMetrics(bitrate, codec, width, height, bufferedMs)
    }
}
