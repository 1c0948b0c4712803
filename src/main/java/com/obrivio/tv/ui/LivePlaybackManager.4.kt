package com.obrivio.tv.ui

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import com.obrivio.tv.admin.PlaybackTracker
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.remote.InternalLogBuffer
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Owns the shared live-TV ExoPlayer and its playback state. */
object LivePlaybackManager {
    @Volatile internal var player: ExoPlayer? = null

    // Scope for playback background work (metrics, ramps).
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var metricsJob: Job? = null
    @Volatile private var bufferRampJob: Job? = null

    internal enum class MuteMode {
        NONE,
        HOME,
        EXTERNAL,
    }

    /**
     * Only NONE is audible; HOME and EXTERNAL both keep volume at 0.
     */
    @Volatile internal var muteMode: MuteMode = MuteMode.NONE
    @Volatile internal var lastAudibleVolume: Float = 1.0f

    /** Back-buffer length chosen for this device when the player was built. */
    @Volatile internal var backBufferDurationMs: Long = 180_000L

    @Volatile internal var timeshiftEnabled = false
    @Volatile internal var timeshiftActive = false
    @Volatile internal var timeshiftIsLiveEdge = true
    @Volatile internal var timeshiftBehindLiveMs: Long = 0L
    @Volatile internal var timeshiftBufferAvailableMs: Long = 0L
    @Volatile private var timeshiftSpeed: Float = 1.0f

    private var currentQualityTier: Int = 0
    private var qualityTierChangesThisSession: Int = 0
    private var lastQualityTierChangeAtMs: Long = 0L
    private val stallEvents = ArrayDeque<Long>()
    internal val escalationEvents = ArrayDeque<Long>()
    internal var currentRecoveryStep: Int = 0
    internal var slowChannelModeUntilMs: Long = 0L
    @Volatile private var currentChannelTunedAtMs: Long = 0L
    private var consecutiveStallEscalations: Int = 0
    internal var lastRetuneAttemptAtMs: Long = 0L
    private var currentChannelRecoveryKey: String? = null
    internal val attemptedProviderIds: MutableSet<String> = mutableSetOf()

    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    fun getTrackInfo(): TrackInfo {
        val videoFormat = player?.videoFormat
        val audioFormat = player?.audioFormat
        // Height buckets: 1088 gives "1080p", 2160 or more gives "4K", and 360 falls through as
        // "360p". A missing video format gives "".
        val res = if (videoFormat == null) ""
            else if (videoFormat.height >= 2160) "4K"
            else if (videoFormat.height >= 1080) "1080p"
            else if (videoFormat.height >= 720) "720p"
            else if (videoFormat.height >= 480) "480p"
            else "${videoFormat.height}p"

        // Codec may be a full RFC 6381 string like "avc1.64001f" — strip the profile suffix.
        val videoCodec = videoFormat?.codecs
            ?.split(".")
            ?.firstOrNull()
            ?.replace("avc1", "H.264")
            ?.replace("hvc1", "H.265")
            ?.replace("hev1", "H.265")
            ?.replace("vp9", "VP9")
            ?.replace("av01", "AV1")
            ?: ""
        // Same mapping for audio, so "mp4a.40.2" becomes "AAC".
        val audioCodec = audioFormat?.codecs
            ?.split(".")
            ?.firstOrNull()
            ?.replace("mp4a", "AAC")
            ?.replace("ac-3", "AC3")
            ?.replace("ec-3", "EAC3")
            ?.replace("opus", "Opus")
            ?: ""
        return TrackInfo(res, videoCodec, audioCodec)
    }

    /** Currently tuned channel URL. */
    @Volatile var currentUrlValue: String? = null
    @Volatile var currentChannelNameValue: String? = null
    @Volatile var currentChannelIndexValue: Int = 0

    /** True while VOD playback has paused the shared live player. */
    @Volatile var pausedForVod = false

    /** True while the shared player is suspended because the user launched an external player. */
    @Volatile var pausedForExternalPlayback = false

    // Aliases for the current channel name and index.
    fun propCurrentChannelName(): String? = currentChannelNameValue
    fun propCurrentChannelIndex(): Int = currentChannelIndexValue
    fun propCurrentIndex(): Int = currentChannelIndexValue
    fun propCurrentName(): String? = currentChannelNameValue

    /** True while the guide preview owns audio; live playback then stays muted. */
    @Volatile private var guidePreviewOwnsAudio = false

    /** Application context — set on first [get] call. */
    @Volatile internal var appContext: android.content.Context? = null

    /** True while the live buffer cushion is in effect. */
    @Volatile private var cushionActive: Boolean = false

    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    fun get(context: Context): ExoPlayer {
        player?.let { return it }
        // Double-checked creation: the unlocked read at the top skips the lock once a player
        // exists, and this second read stops two racing callers from each building one. The
        // `return` leaves get() directly because `synchronized` is inline.
        return synchronized(this) {
            player?.let { return it }
            val app = context.applicationContext
            appContext = app
            val tier = com.obrivio.tv.device.DeviceProfileRegistry.current(app)
            // Adaptive LoadControl: low-end devices get a smaller buffer + smaller back-buffer.
            val backBufferMs = if (tier.isLowEndHardware()) 15_000 else 180_000
            // Recorded so the rest of the manager sees the back-buffer length this player was
            // built with: 15 s on low-end devices, 180 s otherwise.
            backBufferDurationMs = backBufferMs.toLong()
            val loadControl = if (tier.isLowEndHardware()) {
                // LOW-END: 20s buffer floor, 3s to start playback, reduced back-buffer.
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        /* minBufferMs               = */ 20_000,
                        /* maxBufferMs               = */ 40_000,
                        /* bufferForPlaybackMs       = */ 3_000,
                        /* bufferForPlaybackAfterRebufferMs = */ 8_000,
                    )
                    .setBackBuffer(backBufferMs, /* retainBackBufferFromKeyframe = */ true)
                    .build()
            } else {
                // Other devices keep the default buffer durations and change only the back-buffer.
                DefaultLoadControl.Builder()
                    .setBackBuffer(backBufferMs, /* retainBackBufferFromKeyframe = */ true)
                    .build()
            }
            // Falls back to false if the preference read or the decoder probe fails.
            val playPcmFallback = runCatching {
                // PCM decoding is used when the preference forces it or no Dolby hardware decoder
                // is found. If either check throws, the result is false and the default sink is
                // used.
                AppPreferences.get(app).forcePcmAudioOutput || !hasDolbyHwDecoder()
            }.getOrDefault(false)
            // Renderers factory that decodes audio to PCM when passthrough is not wanted.
            val factory = object : DefaultRenderersFactory(app) {
                override fun buildAudioSink(
                    context: Context,
                    enableFloatOutput: Boolean,
                    enableAudioTrackPlaybackParams: Boolean,
                ): AudioSink? =
                    if (playPcmFallback) {
                        // DEFAULT_AUDIO_CAPABILITIES reports stereo PCM only, so encoded audio is
                        // decoded rather than passed through.
                        DefaultAudioSink.Builder(context)
                            .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                            .setEnableFloatOutput(enableFloatOutput)
                            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                            .build()
                    } else {
                        super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams)
                    }
            }
                .setExtensionRendererMode(
                    androidx.media3.exoplayer.DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON,
                )
            // A failure here is ignored and the player is still built.
            runCatching {
                com.obrivio.tv.ui.DVR.PreCaptureRing.configure(app)
            }
            // Wrap the shared data source in `TeeDataSource` so the bytes the
            // player reads are also teed to the DVR capture.
            val mediaSourceFactory: androidx.media3.exoplayer.source.MediaSource.Factory =
                androidx.media3.exoplayer.source.DefaultMediaSourceFactory(
                    com.obrivio.tv.ui.DVR.TeeDataSource.Factory(
                        com.obrivio.tv.network.XtreamClient.sharedDataSourceFactory,
                    ),
                )
            ExoPlayer.Builder(app, factory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                // Rewind / fast-forward increments.
                .setSeekBackIncrementMs(15_000L)
                .setSeekForwardIncrementMs(30_000L)
                .build()
                .apply {
                    playWhenReady = true
                    repeatMode = Player.REPEAT_MODE_OFF
                    val attrs = AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build()
                    // With focus handling on, the player reacts to audio focus loss by itself.
                    setAudioAttributes(attrs, /* handleAudioFocus = */ true)
                    // Playback pauses when audio becomes noisy, for example when headphones are
                    // unplugged.
                    setHandleAudioBecomingNoisy(true)
                    // Unmuted volume is clamped to at least 0.05, so a stored 0 still plays at
                    // 0.05 rather than silently.
                    setVolume(if (muteMode == MuteMode.NONE) lastAudibleVolume.coerceIn(0.05f, 1f) else 0f)
                    // LOW-END: downshift quality cap — prefer AVC + 720p ceiling.
                    if (tier.isLowEndHardware()) {
                        // If applying the cap throws, the default track selection stays and no log
                        // line is written.
                        runCatching {
                            trackSelectionParameters = trackSelectionParameters.buildUpon()
                                .setMaxVideoBitrate(3_500_000) // 3.5 Mbps
                                .setMaxVideoSize(1280, 720)
                                .setPreferredVideoMimeTypes("video/avc", "video/hevc")
                                .build()
                            InternalLogBuffer.log("PLAYBACK",
                                "LOW_END_QUALITY_CAP applied (3.5 Mbps / 720p / AVC-preferred)")
                        }
                    }
                }.also {
                    // Assigned before the watchdog and listeners are attached, so the nested get()
                    // calls in those helpers return this instance instead of building another.
                    player = it
                    attachWatchdogAndListeners(it)
                    startWatchdog(it)
                    // Publish the initial timeshift, recording and remote state.
                    emitTimeshiftState()
                    emitRecordingState()
                    publishRemoteState()
                }
        }
    }

    /**
     * Builds an [HlsMediaSource] for the given live URL. Returns null for non-`.m3u8`
     * inputs so callers can fall back to `player.setMediaItem(...)`.
     * With [cushion], playback holds a 12 s offset behind the live edge.
     */
    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    private fun buildLiveMediaSource(ctx: Context, url: String, cushion: Boolean = false): MediaSource? {
        // Only HLS URLs get the custom source. For anything else, prepareLive falls back to
        // setMediaItem, which uses the player's default media source factory.
        if (!url.contains(".m3u8", ignoreCase = true)) return null
        val item = if (cushion) {
            MediaItem.Builder()
                .setUri(Uri.parse(url))
                .setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(12_000L)
                        .setMinPlaybackSpeed(0.94f)
                        .setMaxPlaybackSpeed(1.06f)
                        .build(),
                )
                .build()
        } else {
            MediaItem.fromUri(Uri.parse(url))
        }
        // Chunkless preparation lets preparation finish from the playlist alone when it declares
        // enough format information.
        return HlsMediaSource.Factory(XtreamClient.sharedDataSourceFactory)
            .setAllowChunklessPreparation(true)
            .createMediaSource(item)
    }

    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    private fun prepareLive(exo: ExoPlayer, ctx: Context, url: String, cushion: Boolean = false) {
        val source = buildLiveMediaSource(ctx, url, cushion)
        if (source != null) {
            exo.setMediaSource(source)
        } else {
            exo.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
        }
        exo.prepare()
    }

    fun play(
        context: Context,
        url: String,
        channelName: String? = null,
        index: Int? = null,
    ) {
        // Delegates with forceRebuild = false, so a repeated URL takes the fast path when
        // possible.
        play(context, url, channelName, index, false)
    }

    /**
     * Main play() path — fast path (`playWhenReady=true`) when the same channel is
     * already loaded, full rebuild otherwise.
     */
    fun play(
        context: Context,
        url: String,
        channelName: String?,
        index: Int?,
        /** Force the full rebuild path even when the url matches the current one. */
        forceRebuild: Boolean,
    ) {
        // Blank URLs are ignored before get(), so they never create the player or change state.
        if (url.isBlank()) return
        val exo = get(context)
        val app = context.applicationContext

        // Clear the VOD and external-player pause flags.
        pausedForVod = false
        pausedForExternalPlayback = false

        // Compare before currentUrlValue is overwritten on the next lines; swapping the order
        // would make every call look like the same channel.
        val sameChannel = currentUrlValue == url
        val reallyNeedsRebuild = !sameChannel || forceRebuild
        currentUrlValue = url
        // Key for per-channel recovery state.
        currentChannelRecoveryKey = url.trim()
        claimStreamGate(url)

        // Propagate optional name + index.
        if (channelName != null) currentChannelNameValue = channelName
        if (index != null) currentChannelIndexValue = index

        // Recovery state resets only on a real channel change. A forceRebuild on the same URL
        // keeps its escalation history, tier and attempted providers.
        if (!sameChannel) {
            // cancel every handler in the reconnect family.
            cancelHeartbeatReconnect()
            // Clear stall counter + per-channel recovery state on fresh channel.
            currentQualityTier = 0
            qualityTierChangesThisSession = 0
            lastQualityTierChangeAtMs = 0L
            stallEvents.clear()
            // clear stale escalation window + step so a channel swap doesn't
            // inherit the previous channel's escalation history.
            escalationEvents.clear()
            currentRecoveryStep = 0
            // exit any active slow-channel mode on channel swap.
            slowChannelModeUntilMs = 0L
            // exit cushion mode.
            cushionActive = false
            // elapsedRealtime is monotonic, so time since tune is unaffected by wall-clock
            // changes.
            currentChannelTunedAtMs = android.os.SystemClock.elapsedRealtime()
            consecutiveStallEscalations = 0
            // per-channel retune-attempt throttle must not leak across channel swaps.
            lastRetuneAttemptAtMs = 0L
            // reset per-channel failover state so the new channel gets a
            // fresh walk on its first recovery attempt.
            attemptedProviderIds.clear()
            // The new URL's own provider is counted as already tried, so failover moves to a
            // different provider first. A null or blank provider id adds nothing.
            com.obrivio.tv.data.LiveAlternateUrls.providerIdFor(url)
                ?.takeIf { it.isNotBlank() }
                ?.let(attemptedProviderIds::add)
            // reset circuit breaker on channel swap.
            cbReset()
        }

        // Return timeshift to the live edge.
        if (timeshiftEnabled) {
            // When timeshift is active, stop it and let startBufferRamp() restart it.
            if (timeshiftActive) {
                stopTimeshiftInternal(app)
            }
            // Stop any pending pause ticker.
            stopPauseTick()
            // Cancel the pending buffer ramp.
            bufferRampJob?.cancel()
            // Reset internal time-shift state.
            timeshiftActive = false
            timeshiftIsLiveEdge = true
            timeshiftBehindLiveMs = 0L
            timeshiftBufferAvailableMs = 0L
            timeshiftSpeed = 1f
            emitTimeshiftState()
            startBufferRamp()
        }

        // ── FAST PATH ───────────────────────────────────────────────────────
        // Same channel already loaded — resume and re-publish state.
        // No stop(), no setMediaSource().
        if (!reallyNeedsRebuild && exo.playbackState != Player.STATE_IDLE) {
            // Sets the flag only when it is false.
            if (!exo.playWhenReady) exo.playWhenReady = true
            PlaybackTracker.onLiveStarted(url, currentChannelNameValue ?: url)
            markProgress(exo)
            emitRecordingState()
            publishRemoteState()
            return
        }

        // ── FULL REBUILD PATH ───────────────────────────────────────────────
        // Fully stop, prepare the new source, resume.
        runCatching {
            exo.stop()
            exo.clearMediaItems()
            // prepareLive sets the source and calls prepare(); with playWhenReady true, playback
            // starts once buffered.
            prepareLive(exo, app, url)
            exo.playWhenReady = true
            refreshStreamType(exo, "play_prepare")
        }.onFailure { t ->
            android.util.Log.e("LivePlaybackManager",
                "play() failed to prepare media item url=$url", t)
            // Publish idle on failure so the remote UI learns
            // about the dead stream immediately.
            publishRemoteState("idle")
            // On failure play() stops here, so tracking, metrics and the volume update below are
            // skipped for this URL.
            return
        }
        PlaybackTracker.onLiveStarted(url, currentChannelNameValue ?: url)
        // ── ADMIN OBSERVABILITY: mark stream start for health tracker ──
        val key = currentChannelNameValue ?: url
        com.obrivio.tv.admin.ChannelHealthTracker.recordPlayStart(key)
        com.obrivio.tv.admin.AdminLogCollector.info(
            "PLAYBACK",
            "STREAM_STARTED",
            "Live: $key",
            mapOf("stream" to key),
        )
        // Cancel first so only one metrics loop runs per player.
        metricsJob?.cancel()
        metricsJob = scope.launch { playMetrics() }

        // Volume priority: a guide preview that owns audio mutes first, then any mute mode, and
        // only then is the last audible volume restored.
        if (guidePreviewOwnsAudio) {
            // Guide preview owns audio; keep live muted.
            applyVolumeInternal(0f)
        } else if (muteMode == MuteMode.NONE) {
            applyVolumeInternal(lastAudibleVolume.coerceIn(0.05f, 1f))
        } else {
            // Muted mode.
            applyVolumeInternal(0f)
        }

        markProgress(exo)
        emitRecordingState()

        // Publish the playing state to remote clients.
        publishRemoteState()
    }
}
