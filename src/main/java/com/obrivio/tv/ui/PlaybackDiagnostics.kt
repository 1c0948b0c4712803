/*
 * Collects playback diagnostics for one PlayerView and formats them as a five-line overlay text.
 * attach records which kind of surface the view renders to, follows its window attachment, and
 * registers an analytics listener that stores the decoder name, the video size and a running total
 * of dropped frames. onVideoFrameRendered, fed by the caller, estimates the frame rate over
 * windows of at least one second. buildOverlayText combines these stored values with live player
 * state, showing n/a or 0 for values not yet reported.
 */
package com.obrivio.tv.ui

import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.ui.PlayerView
import kotlin.math.roundToInt

class PlaybackDiagnostics(
    private val playerView: PlayerView
) {
    /**
     * Stays "unknown" until attach, which sets it to "SurfaceView", "TextureView" or "Unknown".
     */
    private var surfaceType: String = "unknown"
    private var surfaceAttached: Boolean = false

    private var decoderName: String? = null
    /**
     * Running total since the listener was registered; it is never reset.
     */
    private var droppedFrames: Int = 0
    private var lastFrameRenderedMs: Long = 0L

    /**
     * Start of the current frame-rate window; 0 means no frame has been seen yet.
     */
    private var lastFpsSampleMs: Long = 0L
    private var frameCountWindow: Int = 0
    /**
     * Keeps the last computed value until the next full window completes.
     */
    private var fpsEstimate: Float = 0f

    private var videoSize: VideoSize? = null

    private val analyticsListener = object : AnalyticsListener {
        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long
        ) {
            this@PlaybackDiagnostics.decoderName = decoderName
            Log.d(TAG, "Decoder initialized: $decoderName")
        }

        override fun onVideoSizeChanged(
            eventTime: AnalyticsListener.EventTime,
            videoSize: VideoSize
        ) {
            this@PlaybackDiagnostics.videoSize = videoSize
        }

        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long
        ) {
            // Each report carries only the frames dropped since the previous one, so they are
            // summed.
            this@PlaybackDiagnostics.droppedFrames += droppedFrames
        }
    }

    fun attach(player: ExoPlayer) {
        val videoSurface = playerView.videoSurfaceView
        surfaceType = when (videoSurface) {
            is SurfaceView -> "SurfaceView"
            is TextureView -> "TextureView"
            else -> "Unknown"
        }

        // The listener below only reports later changes, so the current attachment is read first.
        surfaceAttached = videoSurface?.isAttachedToWindow == true
        videoSurface?.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    surfaceAttached = true
                    Log.d(TAG, "Surface attached ($surfaceType)")
                }

                override fun onViewDetachedFromWindow(view: View) {
                    surfaceAttached = false
                    Log.d(TAG, "Surface detached ($surfaceType)")
                }
            }
        )

        Log.d(TAG, "Diagnostics attached. Surface=$surfaceType")
        player.addAnalyticsListener(analyticsListener)
    }

    fun onVideoFrameRendered(realtimeMs: Long) {
        lastFrameRenderedMs = realtimeMs
        frameCountWindow++
        if (lastFpsSampleMs == 0L) {
            lastFpsSampleMs = realtimeMs
        }
        val elapsed = realtimeMs - lastFpsSampleMs
        // Worked case: first frame at 5000 ms (count 1), then frames until 6000 ms bring the count
        // to 31, giving 31 fps; the window then restarts at 6000 ms with count 0.
        if (elapsed >= 1000L) {
            fpsEstimate = frameCountWindow * 1000f / elapsed
            frameCountWindow = 0
            lastFpsSampleMs = realtimeMs
        }
    }

    fun updateSnapshot(player: ExoPlayer) {
        // Reads the size straight from the player, overwriting any value the listener stored.
        videoSize = player.videoSize
    }

    fun buildOverlayText(player: ExoPlayer): String {
        val playbackStateText = when (player.playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> player.playbackState.toString()
        }

        val videoTrack = player.currentTracks
            .groups
            .firstOrNull { it.type == C.TRACK_TYPE_VIDEO }

        // Index of the first selected track in the first video group, or null when there is no
        // video group or nothing in it is selected.
        val selectedVideoIndex = videoTrack
            ?.let { group ->
                (0 until group.length).firstOrNull { group.isTrackSelected(it) }
            }

        val selectedFormat = videoTrack?.let { group ->
            selectedVideoIndex?.let { index ->
                group.getTrackFormat(index)
            }
        }

        val selectedVideoSummary = selectedFormat?.let { format ->
            val mime = format.sampleMimeType ?: "video"
            "$mime ${format.bitrate / 1000}kbps"
        } ?: "none"

        val sizeText = videoSize?.let { "${it.width}x${it.height}" } ?: "unknown"
        // Not clamped, so it can show a negative value.
        val bufferMs = player.bufferedPosition - player.currentPosition
        // Shows "fps n/a" until the first one-second window has completed.
        val fpsText = fpsEstimate.takeIf { it > 0f }?.let { "${it.roundToInt()} fps" } ?: "fps n/a"
        val decoderText = decoderName ?: "n/a"

        return buildString {
            appendLine("State: $playbackStateText  playing=${player.isPlaying}  ready=${player.playWhenReady}")
            appendLine("Video: $sizeText  track=$selectedVideoSummary  decoder=$decoderText  dropped=$droppedFrames")
            appendLine("Buffer: ${bufferMs}ms  pos=${player.currentPosition}ms  bufPos=${player.bufferedPosition}ms")
            appendLine("Frames: last=$lastFrameRenderedMs" + "ms  $fpsText")
            appendLine("Surface: $surfaceType  attached=$surfaceAttached")
        }
    }

    companion object {
        private const val TAG = "PlaybackDiagnostics"
    }
}
