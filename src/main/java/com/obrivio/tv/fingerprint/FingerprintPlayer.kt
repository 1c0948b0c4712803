/*
 * Plays a stream through a muted ExoPlayer whose audio sink feeds a FingerprintAudioProcessor,
 * waits until the processor reports done, playback fails or ends, or a timeout passes, and then
 * returns the frames it collected. The player is built and released on the main thread, while the
 * wait runs in the caller's coroutine. The listener writes the failure and ended flags, and the
 * poll loop reads them. Frames are read before release. A playback error is rethrown only when no
 * frames were captured.
 */
package com.obrivio.tv.fingerprint

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Plays a stream silently until [FingerprintAudioProcessor] has taken [captureSec] seconds of
 * its audio, and returns the audio fingerprint frames (empty when nothing was captured).
 */
@OptIn(UnstableApi::class)
object FingerprintPlayer {

    /** [trackGroup]: index of the audio track group to fingerprint; null keeps the default. */
    suspend fun fingerprint(context: Context, url: String, captureSec: Double, trackGroup: Int? = null): IntArray {
        val app = context.applicationContext
        // This one instance sits inside the audio sink and is also polled by the wait loop, so its
        // done flag and frames link playback to this method.
        val processor = FingerprintAudioProcessor(captureSeconds = captureSec)
        var failure: PlaybackException? = null
        var ended = false
        // Building on Main makes the main looper the player's application looper, so every later
        // call to the player, including release, must also run there.
        val player = withContext(Dispatchers.Main) {
            val renderers = object : DefaultRenderersFactory(app) {
                // The overridden sink takes only the fingerprint processor, so decoded audio
                // passes through it before output; the float-output and playback-params flags are
                // ignored.
                override fun buildAudioSink(
                    context: Context,
                    enableFloatOutput: Boolean,
                    enableAudioTrackPlaybackParams: Boolean
                ): AudioSink = DefaultAudioSink.Builder(context)
                    .setAudioProcessors(arrayOf<AudioProcessor>(processor))
                    .build()
            }
            ExoPlayer.Builder(app, renderers).build().also { p ->
                p.volume = 0f
                p.addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) { failure = error }
                    override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) ended = true }
                    override fun onTracksChanged(tracks: Tracks) {
                        val index = trackGroup ?: return
                        // The index counts audio groups only: trackGroup 1 means the second audio
                        // group, even when a video group comes before it.
                        val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                        val group = audio.getOrNull(index) ?: return
                        // Once the override takes effect, the next tracks change finds the group
                        // selected and returns, so the parameters are not set over and over.
                        if (group.isSelected) return
                        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
                            .build()
                    }
                })
                p.setMediaItem(MediaItem.fromUri(url))
                p.prepare()
                p.playWhenReady = true
            }
        }
        // Taken before release: releasing resets the audio sink's processors, which clears the frames.
        var frames = IntArray(0)
        try {
            // Real-time playback: allow the capture length plus time to connect and buffer.
            withTimeoutOrNull((captureSec * 1000).toLong() + 90_000L) {
                while (!processor.done && failure == null && !ended) delay(500)
            }
            frames = processor.fingerprintFrames()
        } finally {
            // NonCancellable lets release run even when the caller's coroutine was cancelled. It
            // runs on Main because the player was built there.
            withContext(NonCancellable + Dispatchers.Main) { player.release() }
        }
        // An error that came after some frames were captured is dropped, and those frames are
        // returned.
        failure?.let { if (frames.isEmpty()) throw it }
        return frames
    }
}
