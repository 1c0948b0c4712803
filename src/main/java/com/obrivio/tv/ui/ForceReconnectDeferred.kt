/*
 * Stops the given player, waits drainMs, then re-prepares the shared live player on the same URL
 * and restores timeshift offset and volume. It gives up if the shared player is gone or the
 * current URL no longer matches after the wait.
 */
package com.obrivio.tv.ui

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.obrivio.tv.ui.remote.InternalLogBuffer
import kotlinx.coroutines.delay

internal suspend fun forceReconnectDeferred(
    drainMs: Long,
    url: String,
    exo: ExoPlayer,
    wasTimeshift: Boolean,
    offsetMs: Long
) {
    // Errors here are swallowed so the wait and reconnect still run.
    try { exo.stop(); exo.clearMediaItems() } catch (_: Throwable) {}
    delay(drainMs)

    // The player is re-read after the wait rather than reusing exo, so a player cleared meanwhile
    // cancels the reconnect.
    val player = LivePlaybackManager.player ?: return
    // Abort if the stream changed while we waited
    if (LivePlaybackManager.currentUrlValue?.trim() != url) return

    try {
        player.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
        player.prepare()
        player.playWhenReady = true
        LivePlaybackManager.refreshStreamType(player, "reprepare")

        if (wasTimeshift && offsetMs > 0L) {
            // A failed seek is ignored so volume and progress are still applied.
            try { LivePlaybackManager.seekBack(offsetMs) } catch (_: Throwable) {}
        }

        when (LivePlaybackManager.muteMode) {
            // Volume is clamped to 0.05..1, so a saved 0 plays at 0.05 and 1.3 at 1; any mute mode
            // forces 0.
            LivePlaybackManager.MuteMode.NONE -> LivePlaybackManager.applyVolumeInternal(
                LivePlaybackManager.lastAudibleVolume.coerceIn(0.05f, 1f)
            )
            else -> LivePlaybackManager.applyVolumeInternal(0f)
        }

        LivePlaybackManager.markProgress(player)
    } catch (t: Throwable) {
        // Any failure is logged, not rethrown.
        InternalLogBuffer.log("PLAYBACK", "Deferred reconnect failed", t)
    }
}
