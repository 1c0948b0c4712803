/*
 * onCreate inflates the layout, reads the intent extras into the playback fields, starts the
 * navigation and watch-party collectors, and then branches on playbackMode. Live mode borrows the
 * shared LivePlaybackManager player and loads the channel list on IO so it can zap by index; the
 * zap bar shows now and next from the guide. VOD mode takes its player from VodPlaybackController
 * and wires the overlay controllers. Every VOD start or restart goes through playVodUrl, which
 * resets per-stream state, picks a resume point and republishes NowPlaying. vodListener and a 500
 * ms ticker drive progress saves, autoplay and error recovery, and onDestroy undoes each mode's
 * hooks.
 */
package com.obrivio.tv.ui

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import coil.load
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.IntroSkipStore
import com.obrivio.tv.data.QueueEngine
import com.obrivio.tv.data.SeriesEpisodeDetail
import com.obrivio.tv.data.SeriesSeason
import com.obrivio.tv.data.VersionReportSubmitter
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.databinding.ActivityPlayerBinding
import com.obrivio.tv.govee.GoveeController
import com.obrivio.tv.guide.TvGuideEpgManager
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The full-screen player. Live mode ("live") plays through the shared [LivePlaybackManager] with
 * zapping, the zap info bar, the watchdog overlay and timeshift; VOD mode ("vod") plays a movie or
 * episode on [VodPlaybackController]'s player with resume, skip intro, next episode, the pause
 * screensaver, "still watching?", the track and aspect pickers and the error dialog.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Set first in onCreate. hideZapOverlay and every controller reach views through it, so
     * nothing touches the UI before setContentView.
     */
    internal lateinit var binding: ActivityPlayerBinding
    private val prefs by lazy { AppPreferences.get(this) }

    // ── What is playing ──────────────────────────────────────────────────
    internal var streamUrl: String = ""
    /**
     * Set once by readExtras to "live" or "vod". onKeyDown, handleRemoteWpEvent, handleYielded and
     * onDestroy all branch on it.
     */
    internal var playbackMode: String = "live"
    /**
     * "series" switches on episode handling: the episode-id progress key, the next-episode lookup
     * and the "tv" metadata type. Any other value is handled as a movie.
     */
    internal var vodMode: String? = null
    internal var vodId: String? = null
    internal var vodName: String? = null
    internal var vodCover: String? = null
    internal var vodOverview: String? = null
    internal var vodSeriesTitle: String? = null
    internal var playbackSeriesId: String? = null
    internal var playbackEpisodeId: String? = null
    internal var playbackSeasonNumber: Int = 0
    internal var playbackEpisodeNumber: Int = 0
    internal var playlistMode: Boolean = false
    /**
     * A random id for this activity instance that stays the same across next episodes and playlist
     * items.
     */
    internal val queueSessionId: String = UUID.randomUUID().toString()
    internal val queueEngine by lazy { QueueEngine(this) }
    internal var vodPlayer: ExoPlayer? = null
    /**
     * playHdAlternateOr adds each HD alternate's item id here just before playing it.
     */
    internal val attemptedHdFallbackIds = mutableSetOf<String>()
    internal val vodPauseMetadataRepo by lazy { VodPauseMetadataRepository(this) }
    /**
     * loadNextEpisode reuses autoplaySeriesInfoCache only when this id equals the playing series
     * id.
     */
    internal var autoplaySeriesCacheId: String? = null
    internal var autoplaySeriesInfoCache: XtreamClient.SeriesInfoResponse? = null

    // ── Lights (Govee) ───────────────────────────────────────────────────
    internal val govee by lazy { GoveeController(this) }
    /**
     * -1 means nothing has been sent yet, so any configured percent compares as different.
     */
    internal var goveeLastSentBrightness: Int = -1
    /**
     * followLights does nothing while SystemClock.elapsedRealtime() is below this value.
     */
    internal var goveeNextAllowedAtMs: Long = 0L
    internal val goveeMinGapMs: Long = 2_000L
    /**
     * True while the lights are off for playback. followLights turns them back on at pause, and
     * onDestroy powers them on if it is still set.
     */
    internal var goveePlaybackOffActive: Boolean = false

    // ── Watch party ──────────────────────────────────────────────────────
    internal var wpSpectatorOverlay: View? = null
    internal var wpResyncCountdownTv: TextView? = null
    /**
     * The host broadcasts each URL once, so a retry or resume of the same URL doesn't announce a
     * new stream.
     */
    internal var lastWpStreamUrlBroadcast: String = ""
    internal var wpSpectatorCachedEpisode: String? = null
    /**
     * loadWpSpectatorMetadata returns early while the key built from vodId, episode id, season and
     * episode is unchanged.
     */
    internal var wpSpectatorLoadedKey: String = ""
    internal var wpSpectatorMetaCurrentKey: String = ""
    internal var wpSpectatorCachedPosterUrl: String? = null
    internal var wpSpectatorCachedTitle: String? = null
    internal var wpSpectatorCachedOverview: String? = null
    internal var wpSpectatorCachedMeta: String? = null

    // ── Live state ───────────────────────────────────────────────────────
    private var channels: List<XtreamChannel> = emptyList()
    /**
     * Stays -1 until the loaded list matches the intent's channel. zap and the retune callback
     * coerce it to 0, and showZap shows index + 1.
     */
    private var channelIndex: Int = -1
    private var zapInfoBar: ZapInfoBarController? = null
    /**
     * showZap posts this with a 4 s delay and removes it before each post, so every zap restarts
     * the timer.
     */
    private val hideZapOverlay = Runnable { binding.zapOverlay.visibility = View.GONE }

    // ── VOD state ────────────────────────────────────────────────────────
    private var skipMarkers: SkipMarkerController? = null
    private var trackPicker: TrackPickerController? = null
    private var pauseScreensaver: VodPauseScreensaver? = null
    private var tickerJob: Job? = null
    /**
     * Filled by loadNextEpisode and cleared once played. While it is non-null, the end of a stream
     * autoplays it instead of moving on to the playlist or finishing.
     */
    private var nextEpisode: Pair<SeriesSeason, SeriesEpisodeDetail>? = null
    /**
     * Counts back-to-back autoplays; any key handled by onKeyDown resets it to 0.
     */
    private var autoplayedWithoutInput: Int = 0
    /**
     * playVodUrl resets this flag and errorShown for each stream, so a new stream can report its
     * language and show its own error.
     */
    private var audioLanguageReported = false
    private var errorShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before the branch below, because it decides playbackMode.
        readExtras(intent)
        lifecycleScope.launch { observeNavCommands() }
        lifecycleScope.launch { collectWatchPartyEvents() }
        if (playbackMode == "live") startLive() else startVod()
    }

    private fun readExtras(i: Intent) {
        streamUrl = i.getStringExtra("extra_stream_url").orEmpty().trim()
        // The remote sends the mode blank; a VOD id or series id then means VOD.
        playbackMode = i.getStringExtra("extra_playback_mode")?.trim()?.ifBlank { null }
            ?: if (i.hasExtra("vod_id") || i.hasExtra("series_id")) "vod" else "live"
        // Blank extras are turned into null so the ?: fallbacks and null checks treat them as
        // absent.
        vodMode = i.getStringExtra("vod_mode")?.ifBlank { null }
        vodId = i.getStringExtra("vod_id")?.ifBlank { null }
        // Falls back to extra_title when vod_name is missing.
        vodName = (i.getStringExtra("vod_name") ?: i.getStringExtra("extra_title"))?.ifBlank { null }
        vodCover = i.getStringExtra("vod_cover")?.ifBlank { null }
        vodSeriesTitle = i.getStringExtra("series_title")?.ifBlank { null }
        playbackSeriesId = i.getStringExtra("series_id")?.ifBlank { null }
        // Without an explicit episode_id, a series-mode vod_id is taken as the episode id.
        playbackEpisodeId = i.getStringExtra("episode_id")?.ifBlank { null }
            ?: if (vodMode == "series") vodId else null
        // Missing numbers become 0; startJoinerRecovery treats a season of 0 or less as unknown.
        playbackSeasonNumber = i.getIntExtra("season_number", 0)
        playbackEpisodeNumber = i.getIntExtra("episode_number", 0)
        playlistMode = i.getBooleanExtra("extra_playlist_mode", false)
    }

    // ═════════════════════════════ Live ═════════════════════════════════

    private fun startLive() {
        binding.vodControlsOverlay.visibility = View.GONE
        zapInfoBar = ZapInfoBarController(binding.overlayContainer)
        LivePlaybackManager.attachToPlayerView(binding.playerView)
        LivePlaybackManager.setWatchdogUiListener { event -> runOnUiThread { showWatchdogEvent(event) } }
        LivePlaybackManager.setTimeshiftListener { state -> runOnUiThread { showTimeshiftState(state) } }
        // The guide's channel id wins over extra_channel_id; a blank guide id falls through to it.
        val channelId = intent.getStringExtra("extra_guide_channel_id")?.ifBlank { null }
            ?: intent.getStringExtra("extra_channel_id")
        val title = intent.getStringExtra("extra_title")
        // The watchdog's deepest recovery step re-tunes the channel from scratch.
        LivePlaybackManager.retuneCallback = {
            runOnUiThread {
                // Re-tunes the channel at the current index with its name when the list is loaded,
                // else with the intent's title; the index is at least 0.
                val ch = channels.getOrNull(channelIndex)
                LivePlaybackManager.play(this, streamUrl, ch?.name ?: title, channelIndex.coerceAtLeast(0), true)
            }
        }
        // With a URL, playback starts at once, before the channel list loads; without one, the
        // coroutine below tunes a loaded channel instead.
        if (streamUrl.isNotBlank()) {
            LivePlaybackManager.play(this, streamUrl, title, intent.getIntExtra("extra_channel_index", 0))
            NowPlaying.playing(this, title.orEmpty(), "live", channelId, intent.getIntExtra("extra_channel_index", 0))
        }
        lifecycleScope.launch {
            channels = withContext(Dispatchers.IO) { loadChannels() }
            // Match on id or streamId first, then the guide position if it lies in range, else -1.
            // For example, with 10 channels and no id match, position 3 gives 3 while position 12
            // gives -1.
            channelIndex = channels.indexOfFirst { it.id == channelId || it.streamId == channelId }
                .takeIf { it >= 0 }
                ?: intent.getIntExtra("extra_guide_channel_position", -1).takeIf { it in channels.indices }
                ?: -1
            // With no URL, the matched channel is tuned, or channel 0 if none matched. Otherwise
            // the bar is shown only when a match was found.
            if (streamUrl.isBlank() && channels.isNotEmpty()) {
                tuneIndex(channelIndex.coerceAtLeast(0), showBar = true)
            } else if (channelIndex >= 0) {
                showZap(channels[channelIndex], "")
            }
        }
    }

    /** The guide's cached channels, else the panel's live list. */
    private fun loadChannels(): List<XtreamChannel> {
        // A failing cache read counts as empty, so the panel list is fetched instead.
        val cached = runCatching { GuideCacheStore(this).get()?.channels }.getOrNull().orEmpty()
        if (cached.isNotEmpty()) return cached
        val base = prefs.baseUrl.trim()
        if (base.isBlank()) return emptyList()
        // A failed fetch yields an empty list, and zap then does nothing.
        return XtreamClient(base, prefs.username.trim(), prefs.password.trim()).getLiveStreams().getOrDefault(emptyList())
    }

    internal fun buildLiveStreamUrlForChannel(ch: XtreamChannel): String {
        val streamId = ch.streamId.trim()
        // A streamId that is already an http(s), rtsp or udp address is used as it is; the check
        // ignores case.
        if (streamId.startsWith("http", true) || streamId.startsWith("rtsp", true) || streamId.startsWith("udp", true)) return streamId
        if (ch.playableUrl.isNotBlank()) return ch.playableUrl
        val base = prefs.baseUrl.trim().trimEnd('/')
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        // An empty result means no URL can be built, and tuneIndex then gives up.
        if (base.isBlank() || user.isBlank() || pass.isBlank()) return ""
        // For example, streamId 42 gives "<base>/live/<user>/<pass>/42.ts", with the base's
        // trailing slashes removed.
        return "$base/live/$user/$pass/${ch.streamId}.ts"
    }

    private fun zap(delta: Int) {
        if (channels.isEmpty()) return
        // "Channel Zap: Inverted" (Settings → Playback) swaps what up and down do.
        val step = if (prefs.invertChannelZap) -delta else delta
        // Kotlin's % keeps the dividend's sign, so the size is added before a second %. With 10
        // channels, index 0 and step -1 give ((0 - 1) % 10 + 10) % 10 = 9, and index 9 with step
        // +1 gives 0.
        val next = ((channelIndex.coerceAtLeast(0) + step) % channels.size + channels.size) % channels.size
        tuneIndex(next, showBar = true)
    }

    private fun tuneIndex(index: Int, showBar: Boolean) {
        val ch = channels.getOrNull(index) ?: return
        val url = buildLiveStreamUrlForChannel(ch)
        // A channel without a URL leaves channelIndex, streamUrl and the current playback
        // untouched.
        if (url.isBlank()) return
        channelIndex = index
        streamUrl = url
        LivePlaybackManager.play(this, url, ch.name, index)
        NowPlaying.playing(this, ch.name, "live", ch.id, index)
        if (showBar) showZap(ch, "")
    }

    private fun showZap(ch: XtreamChannel, status: String, epgFetched: Boolean = false) {
        // The number on screen is one-based.
        binding.zapNumber.text = (channelIndex + 1).toString()
        binding.zapName.text = ch.name
        binding.zapStatus.text = status
        binding.zapOverlay.visibility = View.VISIBLE
        binding.zapOverlay.removeCallbacks(hideZapOverlay)
        binding.zapOverlay.postDelayed(hideZapOverlay, 4_000L)
        val info = LivePlaybackManager.getTrackInfo()
        // Now and next from the guide's programmes of the channel.
        val now = System.currentTimeMillis()
        val programmes = TvGuideEpgManager.get(ch)
        // The current programme is the one whose [start, end) holds now. The next one is the first
        // in the list starting at or after the current one's end, or after now when nothing airs.
        val current = programmes.firstOrNull { now in it.startMs until it.endMs }
        val next = programmes.firstOrNull { it.startMs >= (current?.endMs ?: now) }
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())
        zapInfoBar?.show(
            ZapInfoBarController.ZapData(
                channelName = ch.name,
                streamIcon = ch.streamIcon.orEmpty(),
                nowTitle = current?.title.orEmpty(),
                nowTimeRange = current?.let { hhmm.format(it.startMs) + " – " + hhmm.format(it.endMs) }.orEmpty(),
                nowProgress = current?.let { (now - it.startMs).toFloat() / (it.endMs - it.startMs) } ?: 0f,
                nextTitle = next?.title.orEmpty(),
                nextTimeRange = next?.let { hhmm.format(it.startMs) + " – " + hhmm.format(it.endMs) }.orEmpty(),
                resolution = info.resolution,
                codec = info.videoCodec,
            )
        )
        // The guide holds none for the channel yet: fetch them from the panel, then show the bar again.
        if (programmes.isEmpty() && !epgFetched && prefs.baseUrl.isNotBlank()) lifecycleScope.launch {
            val ctx = applicationContext
            withContext(Dispatchers.IO) {
                TvGuideEpgManager.fetchSubset(ctx, XtreamClient(prefs.baseUrl.trim(), prefs.username.trim(), prefs.password.trim()), listOf(ch))
                // In database mode the fetched programmes reach the guide's memory when warmed.
                TvGuideEpgManager.warmChannels(ctx, listOf(TvGuideEpgManager.epgKeyFor(ch)))
            }
            // Redraws only if the user is still on this very channel object. epgFetched = true
            // keeps the redraw from starting a second fetch.
            if (channels.getOrNull(channelIndex) === ch) showZap(ch, status, epgFetched = true)
        }
    }

    private fun showWatchdogEvent(event: LivePlaybackManager.WatchdogUiEvent) {
        when (event.phase) {
            // The watchdog keeps sending HIDE while the player is idle: a final error stays shown until it plays again.
            "HIDE" -> if (LivePlaybackManager.getPlayer()?.playbackState != Player.STATE_IDLE) binding.hudsonBufferingLoader.visibility = View.GONE
            else -> {
                binding.hudsonBufferingLoader.visibility = View.VISIBLE
                binding.hudsonBufferingStatus.text = event.message
            }
        }
    }

    private fun showTimeshiftState(state: LivePlaybackManager.TimeshiftState) {
        // The overlay is hidden when timeshift is off, or when playback sits at the live edge with
        // timeshift inactive.
        if (!state.enabled || (state.isLiveEdge && !state.active)) {
            binding.liveBufferOverlay.visibility = View.GONE
            return
        }
        binding.liveBufferOverlay.visibility = View.VISIBLE
        binding.liveBufferLeft.text = "-" + formatMs(state.behindLiveMs)
        binding.liveBufferRight.text = if (state.isLiveEdge) "LIVE" else formatMs(state.availableMs)
        binding.liveBufferMeta.text = if (LivePlaybackManager.getPlayer()?.playWhenReady == false) "Paused" else "Timeshift"
        val max = LivePlaybackManager.currentTimeshiftMaxMs()
        binding.liveBufferProgress.max = 1000
        // The fill is in thousandths of the maximum buffer. For example, a max of 3,600,000 ms,
        // 1,800,000 ms available and 600,000 ms behind give (1,800,000 − 600,000) × 1000 /
        // 3,600,000 = 333.
        binding.liveBufferProgress.progress = ((state.availableMs - state.behindLiveMs).coerceAtLeast(0L) * 1000L / max).toInt()
    }

    /** Pause and resume live TV through the timeshift buffer. */
    private fun toggleLivePause() {
        // Only when the user allows timeshift; the first pause switches the buffer on.
        if (!prefs.timeShiftEnabled) return
        if (!LivePlaybackManager.isTimeshiftEnabled()) LivePlaybackManager.enableTimeshift(true)
        val p = LivePlaybackManager.getPlayer() ?: return
        // While playing, this pauses into the buffer; otherwise it resumes from it.
        if (p.playWhenReady) LivePlaybackManager.pauseTimeshift() else LivePlaybackManager.resumeTimeshift()
    }

    // ═════════════════════════════ VOD ══════════════════════════════════

    private fun startVod() {
        binding.zapOverlay.visibility = View.GONE
        // Live playback is paused for the movie, and onDestroy hands it back through
        // resumeAfterVod.
        LivePlaybackManager.pauseForVod(this)
        val player = VodPlaybackController.ensure(this, false)
        vodPlayer = player
        VodPlaybackController.attach(binding.playerView)
        binding.vodTitle.text = vodSeriesTitle ?: vodName.orEmpty()
        binding.vodEpisodeLine.text = episodeLine()
        // Skip jumps the VOD player to the marker, and reaching the credits offers the next
        // episode.
        skipMarkers = SkipMarkerController(
            binding.playerRoot,
            onSkipToMs = { vodPlayer?.seekTo(it) },
            onCreditsReached = { showNextEpisodeChip() },
        )
        trackPicker = TrackPickerController(binding.overlayContainer)
        pauseScreensaver = VodPauseScreensaver(this, binding.playerRoot, lifecycleScope)
        pauseScreensaver?.prefetch(screensaverContent())
        binding.vodCcBtn.setOnClickListener { vodPlayer?.let { trackPicker?.show(it, TrackPickerController.Tab.SUBTITLES) } }
        binding.premPvAudio.setOnClickListener { vodPlayer?.let { trackPicker?.show(it, TrackPickerController.Tab.AUDIO) } }
        binding.vodAspectBtn.setOnClickListener { showAspectPicker() }
        binding.nextEpisodeChip.setOnClickListener { playNextEpisode() }
        binding.nextEpisodeDismiss.setOnClickListener { binding.nextEpisodeChip.visibility = View.GONE }
        // The aspect mode is stored per vodId by the picker and restored here.
        applyAspect(VodAspectRatioStore.load(this, vodId.orEmpty()))
        // The listener is added before the first playVodUrl so it sees the stream's first state
        // changes and errors.
        player.addListener(vodListener)
        playVodUrl(streamUrl, resume = true)
        // Only series look up a next episode.
        if (vodMode == "series") lifecycleScope.launch { loadNextEpisode() }
        if (intent.getBooleanExtra("wp_join", false)) startJoinerRecovery()
        startTicker()
    }

    private fun playVodUrl(url: String, resume: Boolean) {
        val player = vodPlayer ?: return
        streamUrl = url
        // Reset per stream so this stream's error is handled once and its audio language is
        // reported once.
        errorShown = false
        audioLanguageReported = false
        binding.nextEpisodeChip.visibility = View.GONE
        // Skip markers are looked up for the episode numbers that are current at this call.
        skipMarkers?.bind(IntroSkipStore.markersFor(this, playbackSeriesId, playbackSeasonNumber, playbackEpisodeNumber))
        player.setMediaItem(MediaItem.fromUri(url))
        val wpSeek = intent.getLongExtra("wp_seek_ms", 0L)
        // The watch-party seek is used only once. Retries, next episodes and playlist items then
        // resume from saved progress instead.
        intent.removeExtra("wp_seek_ms")
        val saved = if (resume) progressStore().getProgress(progressKey()) else null
        // The watch-party position wins. Otherwise saved progress is used when resume is requested
        // and the item isn't counted as completed. Otherwise playback starts at 0.
        when {
            wpSeek > 0L -> player.seekTo(wpSeek)
            saved != null && !VodProgressStore.computeCompleted(saved.positionMs, saved.durationMs, false) ->
                player.seekTo(saved.positionMs)
        }
        player.prepare()
        player.playWhenReady = true
        NowPlaying.playing(this, safeContinueTitle(), "vod", vodId = vodId.orEmpty(),
            containerExt = url.substringBefore('?').substringAfterLast('.', "")) { vodPlayer?.currentPosition ?: 0L }
        // Only the host broadcasts, and only when the URL differs from the last broadcast.
        if (RemoteWatchPartyManager.getCurrentRole() == RemoteWatchPartyManager.Role.HOST && lastWpStreamUrlBroadcast != url) {
            lastWpStreamUrlBroadcast = url
            RemoteWatchPartyManager.broadcastStreamChange(
                streamUrl = url, title = vodName.orEmpty(), vodId = vodId.orEmpty(), vodMode = vodMode.orEmpty(),
                posterUrl = vodCover.orEmpty(), episodeId = playbackEpisodeId.orEmpty(), seriesTitle = vodSeriesTitle.orEmpty(),
                seasonNumber = playbackSeasonNumber, episodeNumber = playbackEpisodeNumber,
            )
        }
        // The queue prebuild runs for "series" or "movie", and its failures are swallowed.
        vodId?.let { id -> lifecycleScope.launch { runCatching { scheduleQueuePrebuild(if (vodMode == "series") "series" else "movie", id) } } }
    }

    private val vodListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            binding.vodState.text = if (isPlaying) "Playing" else "Paused"
            binding.vodPlayPauseBtn.isActivated = isPlaying
            // The screen is kept on only while playing and only if the standby preference asks for
            // it.
            binding.playerView.keepScreenOn = isPlaying && prefs.preventStandbyDuringPlayback
            followLights(isPlaying)
            if (isPlaying) {
                binding.vodPauseActions.visibility = View.GONE
                pauseScreensaver?.onResumed()
            } else if (vodPlayer?.playbackState == Player.STATE_READY) {
                binding.vodPauseActions.visibility = View.VISIBLE
                pauseScreensaver?.onPaused(screensaverContent())
                saveProgress()
                lifecycleScope.launch { showPauseMetadata() }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                saveProgress()
                // At the end the order is: the found next episode, then the playlist's next
                // intent, otherwise the activity finishes.
                if (nextEpisode != null) playNextEpisode(autoplay = true)
                else IntentCompat.getParcelableExtra(intent, "extra_playlist_next", Intent::class.java)?.let { playPlaylistNext(it) } ?: finish()
            }
        }

        override fun onTracksChanged(tracks: androidx.media3.common.Tracks) {
            reportAudioLanguage(tracks)
        }

        override fun onPlayerError(error: PlaybackException) {
            // Only the first error per stream is handled; playVodUrl clears the flag.
            if (errorShown) return
            errorShown = true
            // The HTTP code is known only when the cause is an invalid-response-code exception;
            // otherwise it is null.
            val http = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
            // 409 and 551 go to takeOverStream rather than the dialog.
            if (http == 409 || http == 551) {
                lifecycleScope.launch { takeOverStream() }
                return
            }
            // Decoder failures try an HD listing of the same title before any dialog.
            if (error.errorCode in DECODER_ERRORS) {
                lifecycleScope.launch { playHdAlternateOr(error) }
                return
            }
            // The dialog's retry replays the current URL with resume, which clears errorShown.
            PlaybackErrorDialog.showFor(this@PlayerActivity, error, http, vodName.orEmpty()) {
                playVodUrl(streamUrl, resume = true)
            }
        }
    }

    /** A watch-party joiner may get a bare episode URL: find its series and numbers. */
    private fun startJoinerRecovery() {
        val base = prefs.baseUrl.trim()
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        if (base.isBlank()) return
        // Without an episode id in the extras, the id is taken from the stream URL's last path
        // segment.
        val episodeId = playbackEpisodeId ?: extractVodIdFromUrl(streamUrl)
        val seriesId = playbackSeriesId
        // Two recoveries. A known series with an unknown season resolves the numbers. An unknown
        // series on a "/series/" URL first refreshes the catalog when no cached series exist, then
        // recovers the series from the episode id.
        if (seriesId != null && playbackSeasonNumber <= 0) {
            lifecycleScope.launch(Dispatchers.IO) { kickJoinerEpisodeNumbersResolve(seriesId, episodeId, base, user, pass) }
        } else if (seriesId == null && streamUrl.contains("/series/")) {
            lifecycleScope.launch(Dispatchers.IO) {
                // A failing cache read counts as empty and triggers the refresh.
                if (runCatching { VodCacheStore(this@PlayerActivity).load("series")?.items }.getOrNull().isNullOrEmpty()) {
                    refreshJoinerCatalog(this@PlayerActivity, base, user, pass)
                }
                kickJoinerSeriesRecovery(this@PlayerActivity, episodeId, base, user, pass)
            }
        }
    }

    /** The pause screen's title card: cached TMDB metadata first, else a fresh lookup. */
    private suspend fun showPauseMetadata() {
        val type = if (vodMode == "series") "tv" else "movie"
        val title = (vodSeriesTitle ?: vodName).orEmpty()
        if (title.isBlank()) return
        // Cached metadata first, else a lookup; any failure or a null result leaves the card as it
        // is.
        val meta = withContext(Dispatchers.IO) {
            runCatching { cachedVodPauseMetadata(type, title) ?: enrichVodPauseMetadata(type, title) }.getOrNull()
        } ?: return
        binding.vodOverview.text = meta.overview
        if (meta.logoUrl.isNotBlank()) binding.vodLogo.load(meta.logoUrl)
    }

    /** A stream this device can't decode (often 4K): the same title from an HD listing, else the error dialog. */
    private suspend fun playHdAlternateOr(error: PlaybackException) {
        val isSeries = vodMode == "series"
        val alt = withContext(Dispatchers.IO) {
            resolveHdAlternate(isSeries, vodSeriesTitle.orEmpty(), playbackSeasonNumber, playbackEpisodeNumber, vodName.orEmpty())
        }
        if (alt != null) {
            // The alternate's id is recorded before it plays.
            attemptedHdFallbackIds += alt.itemId
            playVodUrl(alt.url, resume = true)
        } else {
            PlaybackErrorDialog.showFor(this, error, null, vodName.orEmpty()) { playVodUrl(streamUrl, resume = true) }
        }
    }

    private fun episodeLine(): String =
        if (vodMode == "series" && playbackSeasonNumber > 0) {
            // For season 2, episode 5 and name "Pilot", this gives "S02 · E05 — Pilot". The name
            // is added only when a series title is set, and a season of 0 or less gives "".
            String.format(Locale.US, "S%02d · E%02d", playbackSeasonNumber, playbackEpisodeNumber) +
                (vodName?.takeIf { vodSeriesTitle != null }?.let { " — $it" } ?: "")
        } else ""

    private fun progressStore() = VodProgressStore(this)

    private fun progressKey(): String =
        if (vodMode == "series") playbackEpisodeId.orEmpty()
        else progressStore().buildMovieContentKey(vodId.orEmpty(), streamUrl, vodName.orEmpty())

    private fun saveProgress() {
        val p = vodPlayer ?: return
        val dur = p.duration
        // An unknown or zero duration saves nothing.
        if (dur == C.TIME_UNSET || dur <= 0L) return
        val store = progressStore()
        // With the title, cover and ids, which the Continue Watching rows show and open.
        runCatching {
            // Store failures are swallowed, so a save can't break playback.
            store.upsertProgress(VodProgressStore.PlaybackProgress(store.activeProfileId, progressKey(),
                if (vodMode == "series") "episode" else "movie", vodId.takeIf { vodMode != "series" }, playbackSeriesId,
                playbackEpisodeId, vodSeriesTitle, vodName, vodCover, positionMs = p.currentPosition, durationMs = dur,
                completed = VodProgressStore.computeCompleted(p.currentPosition, dur, false), lastUpdatedEpochMs = System.currentTimeMillis()))
        }
    }

    /** Position ticker: skip-intro markers, the time line and a progress checkpoint every 10 s. */
    private fun startTicker() {
        tickerJob?.cancel()
        tickerJob = lifecycleScope.launch {
            var n = 0
            // Ticks every 500 ms. n counts only ticks while playing, so every 20th gives a save
            // about every 10 s of actual play.
            while (isActive) {
                vodPlayer?.let { p ->
                    val dur = p.duration.takeIf { it != C.TIME_UNSET } ?: 0L
                    skipMarkers?.onPosition(p.currentPosition, dur)
                    binding.vodTime.text = formatMs(p.currentPosition) + " / " + formatMs(dur)
                    // The seek bar is in thousandths; 30 minutes into 120 gives 250.
                    if (dur > 0L) binding.vodSeek.progress = (p.currentPosition * 1000L / dur).toInt()
                    if (p.isPlaying && ++n % 20 == 0) saveProgress()
                }
                delay(500L)
            }
        }
    }

    private fun screensaverContent() = VodPauseScreensaver.Content(
        title = vodSeriesTitle ?: vodName.orEmpty(),
        isSeries = vodMode == "series",
        fallbackArt = listOfNotNull(vodCover),
        tmdbToken = prefs.tmdbReadToken,
    )

    /** Finds the episode after the playing one in the series' seasons. */
    private suspend fun loadNextEpisode() {
        val seriesId = playbackSeriesId ?: return
        val base = prefs.baseUrl.trim()
        if (base.isBlank()) return
        val info = withContext(Dispatchers.IO) {
            // Reuses the cached series info only when it belongs to this series; otherwise it is
            // fetched from the panel.
            autoplaySeriesInfoCache?.takeIf { autoplaySeriesCacheId == seriesId }
                ?: fetchSeriesInfoForAutoplay(base, prefs.username.trim(), prefs.password.trim(), seriesId)
        } ?: return
        // Seasons and episodes are sorted and flattened into one sequence, so the last episode of
        // one season is followed by the first of the next.
        val ordered = info.seasons.sortedBy { it.seasonNumber }
            .flatMap { s -> s.episodes.sortedBy { it.episodeNumber }.map { s to it } }
        // The episode is found by id first, then by season and episode number; -1 means it wasn't
        // found.
        val at = ordered.indexOfFirst { it.second.id == playbackEpisodeId }
            .takeIf { it >= 0 }
            ?: ordered.indexOfFirst { it.first.seasonNumber == playbackSeasonNumber && it.second.episodeNumber == playbackEpisodeNumber }
        // Without takeIf, an index of -1 would pick ordered[0]. The last episode gives null
        // through getOrNull.
        nextEpisode = ordered.getOrNull(at + 1)?.takeIf { at >= 0 }
        // A missing series title is filled from the series details, if they have a non-blank one.
        if (vodSeriesTitle == null) vodSeriesTitle = info.details?.title?.ifBlank { null }
        nextEpisode?.let { (s, e) ->
            binding.nextCardSeriesTitle.text = vodSeriesTitle.orEmpty()
            binding.nextEpisodeText.text = e.title
            binding.nextEpisodeMeta.text = String.format(Locale.US, "S%02d · E%02d", s.seasonNumber, e.episodeNumber)
        }
    }

    private fun showNextEpisodeChip() {
        if (nextEpisode == null) return
        binding.nextEpisodeChip.visibility = View.VISIBLE
        binding.nextEpisodeChip.requestFocus()
    }

    private fun playNextEpisode(autoplay: Boolean = false) {
        val (season, episode) = nextEpisode ?: return
        // Only autoplays count. The third in a row (STILL_WATCHING_AFTER) shows the prompt instead
        // of playing, and confirming resets the count and plays manually.
        if (autoplay && ++autoplayedWithoutInput >= STILL_WATCHING_AFTER) {
            StillWatchingPrompt.show(this) {
                autoplayedWithoutInput = 0
                playNextEpisode()
            }
            return
        }
        lifecycleScope.launch {
            val url = resolveEpisodeFileUrl(false, vodSeriesTitle.orEmpty(), playbackSeriesId.orEmpty(), season, episode)
            // When no file URL is found, the not-found dialog shows and the current episode's
            // state stays unchanged.
            if (url.isBlank()) {
                PlaybackErrorDialog.show(this@PlayerActivity, PlaybackErrorDialog.Kind.NOT_FOUND, episode.title)
                return@launch
            }
            // The episode fields change before playVodUrl, so progress keys, skip markers and the
            // broadcast use the new episode. loadNextEpisode then finds the one after it.
            playbackEpisodeId = episode.id
            playbackSeasonNumber = season.seasonNumber
            playbackEpisodeNumber = episode.episodeNumber
            vodId = episode.id
            vodName = episode.title
            binding.vodEpisodeLine.text = episodeLine()
            nextEpisode = null
            playVodUrl(url, resume = true)
            loadNextEpisode()
        }
    }

    /** A playlist's next title, whose extras came in "extra_playlist_next", plays on in this player. */
    private fun playPlaylistNext(next: Intent) {
        // Replacing the intent makes later reads, such as wp_seek_ms and extra_playlist_next, come
        // from the next title.
        intent = next
        readExtras(next)
        binding.vodTitle.text = vodSeriesTitle ?: vodName.orEmpty()
        playVodUrl(streamUrl, resume = true)
    }

    /** Reports the audio language the stream really carries. */
    private fun reportAudioLanguage(tracks: androidx.media3.common.Tracks) {
        if (audioLanguageReported) return
        // Takes the language of the first selected audio group's first format. A blank or
        // undetermined language leaves the flag unset, so a later track change can report it.
        val lang = tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
            ?.getTrackFormat(0)?.language?.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED } ?: return
        audioLanguageReported = true
        binding.premPvBadgeAudio.text = lang.uppercase(Locale.US)
        // A null vodMode is reported as "movies".
        VersionReportSubmitter.submit(vodId.orEmpty(), vodName.orEmpty(), vodMode ?: "movies", lang)
    }

    private fun showAspectPicker() {
        val picker = binding.aspectRatioPickerStub
        picker.aspectPickerRoot.visibility = View.VISIBLE
        val buttons = mapOf(
            picker.aspectBtnNormal to VodAspectRatioStore.AspectMode.NORMAL,
            picker.aspectBtnZoom to VodAspectRatioStore.AspectMode.ZOOM,
            picker.aspectBtn43 to VodAspectRatioStore.AspectMode.STRETCH_4_3,
            picker.aspectBtn169 to VodAspectRatioStore.AspectMode.STRETCH_16_9,
            picker.aspectBtnOriginal to VodAspectRatioStore.AspectMode.ORIGINAL,
            picker.aspectBtn149 to VodAspectRatioStore.AspectMode.STRETCH_14_9,
        )
        buttons.forEach { (button, mode) ->
            button.text = mode.pickerLabel
            // Each choice is saved for this vodId, applied at once, and closes the picker.
            button.setOnClickListener {
                VodAspectRatioStore.save(this, vodId.orEmpty(), mode)
                applyAspect(mode)
                picker.aspectPickerRoot.visibility = View.GONE
            }
        }
        picker.aspectBtnNormal.requestFocus()
    }

    private fun applyAspect(mode: VodAspectRatioStore.AspectMode) {
        binding.vodAspectBtn.text = mode.buttonLabel
        // ZOOM crops to fill, NORMAL and ORIGINAL fit inside, and every stretch mode fills the
        // view, changing the picture's proportions.
        binding.playerView.resizeMode = when (mode) {
            VodAspectRatioStore.AspectMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            VodAspectRatioStore.AspectMode.ORIGINAL -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            VodAspectRatioStore.AspectMode.NORMAL -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
    }

    /** Lights follow playback as the Govee settings say: off or dimmed while playing, brighter when paused. */
    private fun followLights(isPlaying: Boolean) {
        if (!govee.isConfigured()) return
        // Changes are throttled against goveeNextAllowedAtMs.
        if (SystemClock.elapsedRealtime() < goveeNextAllowedAtMs) return
        val gp = govee.prefs
        lifecycleScope.launch {
            // Only the first matching case runs, and a brightness equal to the last one sent is
            // skipped.
            when {
                isPlaying && gp.turnOffOnPlayback -> applyGoveePower(on = false)
                isPlaying && gp.dimOnPlayback && goveeLastSentBrightness != gp.dimPercent -> applyGoveeBrightness(gp.dimPercent)
                !isPlaying && goveePlaybackOffActive -> applyGoveePower(on = true)
                !isPlaying && gp.brightenOnPause && goveeLastSentBrightness != gp.pausePercent -> applyGoveeBrightness(gp.pausePercent)
            }
        }
    }

    /** Another TV holds the household's stream: ask it to yield, then retry. */
    private suspend fun takeOverStream() {
        // The current holder is asked to yield. When none is found, the first online TV with a
        // watcher gets a reclaim yield instead.
        withContext(Dispatchers.IO) {
            val holder = findTakeOverHolder()
            if (holder != null) {
                sendTakeOverYield(holder)
            } else {
                fetchOnlineTvs().firstOrNull { findWatcher(it) != null }?.let { sendReclaimYield(it) }
            }
        }
        // Waits TAKE_OVER_RETRY_MS (3 s) and then retries the same URL with resume.
        delay(TAKE_OVER_RETRY_MS)
        playVodUrl(streamUrl, resume = true)
    }

    // ═══════════════════════ Commands and watch party ═══════════════════

    internal fun handleYielded(fromName: String) {
        HudsonBrand.toast(this, "Playback moved to $fromName")
        NowPlaying.stopped(this)
        // Stops the player of the current mode before clearing NowPlaying's state and leaving.
        if (playbackMode == "live") LivePlaybackManager.getPlayer()?.stop() else vodPlayer?.stop()
        finish()
    }

    internal fun handleRemoteWpEvent(e: RemoteWatchPartyManager.Event) {
        // Events go to the shared live player or the VOD player, depending on the mode.
        val p = if (playbackMode == "live") LivePlaybackManager.getPlayer() else vodPlayer
        when (e) {
            is RemoteWatchPartyManager.Event.SeekTo -> p?.seekTo(e.positionMs)
            is RemoteWatchPartyManager.Event.Play -> p?.play()
            is RemoteWatchPartyManager.Event.Pause -> p?.pause()
            is RemoteWatchPartyManager.Event.Resync -> {
                // Resync pauses, seeks to the agreed position, shows the overlay and runs the
                // countdown.
                p?.pause()
                p?.seekTo(e.resumeAtMs)
                showWpResyncOverlay()
                lifecycleScope.launch { wpResyncCountdown(e) }
            }
            is RemoteWatchPartyManager.Event.SessionEnded -> {
                val lastCh = LivePlayerHolder.getChannelId()
                // Only a joiner that leaves, and only one with a last live channel, gets that
                // channel relaunched.
                if (!e.wasHost && !lastCh.isNullOrBlank()) lifecycleScope.launch { relaunchLiveChannelAfterLeave(this@PlayerActivity, lastCh) }
            }
            else -> Unit
        }
    }

    private fun showWpResyncOverlay() {
        // The countdown TextView is created once, added to the overlay container and reused.
        val tv = wpResyncCountdownTv ?: TextView(this).also {
            it.textSize = 64f
            it.setTextColor(android.graphics.Color.WHITE)
            it.gravity = android.view.Gravity.CENTER
            binding.overlayContainer.addView(it)
            wpResyncCountdownTv = it
        }
        tv.visibility = View.VISIBLE
    }

    internal fun hideWpResyncOverlay() {
        wpResyncCountdownTv?.visibility = View.GONE
    }

    /** Fills the watch-party spectator card from what is known about the shared title. */
    internal fun loadWpSpectatorMetadata() {
        // For example, ids 123 and 456 with S1 E2 give "123|456|1|2"; a null part is joined as
        // "null".
        val key = listOf(vodId, playbackEpisodeId, playbackSeasonNumber, playbackEpisodeNumber).joinToString("|")
        if (wpSpectatorLoadedKey == key) return
        wpSpectatorLoadedKey = key
        wpSpectatorMetaCurrentKey = key
        // The spectator's cached title wins over the series title, which wins over the name.
        val title = wpSpectatorCachedTitle ?: vodSeriesTitle ?: vodName
        if (title.isNullOrBlank()) {
            showSpectatorNoTitleShared()
            return
        }
        // The meta line falls back to the episode line, then to "—".
        val meta = wpSpectatorCachedMeta ?: episodeLine().ifBlank { "—" }
        val poster = wpSpectatorCachedPosterUrl ?: vodCover.orEmpty()
        val episode = wpSpectatorCachedEpisode
        // Cached episode text gives the episode card. Otherwise any overview gives the overview
        // card. Otherwise the no-match card shows.
        if (episode != null) {
            showSpectatorWithEpisode("", title, episode, wpSpectatorCachedOverview ?: vodOverview.orEmpty(), meta, poster, "")
        } else if (wpSpectatorCachedOverview != null || vodOverview != null) {
            showSpectatorWithOverview("", title, wpSpectatorCachedOverview ?: vodOverview.orEmpty(), meta, poster, "")
        } else {
            showSpectatorNoTmdbMatch(title)
        }
    }

    internal fun View.applySpectatorLogoOrTitle(logoUrl: String, title: String) {
        val logo = findViewById<ImageView>(R.id.wpSpectatorLogo)
        val titleView = findViewById<TextView>(R.id.wpSpectatorTitle)
        titleView.text = title
        // With a logo URL the logo replaces the title text; without one the title shows.
        if (logoUrl.isBlank()) {
            logo.visibility = View.GONE
            titleView.visibility = View.VISIBLE
        } else {
            logo.visibility = View.VISIBLE
            titleView.visibility = View.GONE
            logo.load(logoUrl)
        }
    }

    internal fun View.loadIntoSpectator(posterUrl: String, backdropUrl: String) {
        val poster = findViewById<ImageView>(R.id.wpSpectatorPoster)
        // The poster falls back to the backdrop. When both are blank nothing is loaded, and
        // whatever the view already shows stays.
        val url = posterUrl.ifBlank { backdropUrl }
        if (url.isNotBlank()) poster.load(url)
    }

    /** The episode or movie id at the end of a VOD stream URL (".../<id>.<ext>"). */
    internal fun extractVodIdFromUrl(url: String): String =
        url.substringBefore('?').substringAfterLast('/').substringBeforeLast('.')

    internal fun launchTvBoxHomeFallback(lastCh: String) {
        // The TvBox home is named by class string and started as a new task with CLEAR_TOP,
        // carrying the channel to tune as tune_stream_id.
        startActivity(
            Intent().setClassName(this, "com.obrivio.tv.ui.tvbox.TvBoxHomeActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("tune_stream_id", lastCh)
        )
    }

    internal fun safeContinueTitle(): String = (vodSeriesTitle ?: vodName).orEmpty()

    internal fun safeContinuePoster(): String? = vodCover

    internal fun isPlaybackActiveForIdle(): Boolean =
        if (playbackMode == "live") LivePlaybackManager.getPlayer()?.isPlaying == true else vodPlayer?.isPlaying == true

    // ═════════════════════════════ Keys ═════════════════════════════════

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the track picker is open, keys go to default handling and don't count as
        // interaction.
        if (trackPicker?.isVisible == true) return super.onKeyDown(keyCode, event)
        // Any other key resets the autoplay count and wakes the pause screensaver.
        autoplayedWithoutInput = 0
        pauseScreensaver?.onUserInteraction()
        if (playbackMode == "live") {
            when (keyCode) {
                // Up and down zap, reversed when the inverted-zap preference is set.
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { zap(+1); return true }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { zap(-1); return true }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // A final stream error on the screen ("Press OK to retry"): OK tries the stream again.
                    if (binding.hudsonBufferingLoader.visibility == View.VISIBLE && LivePlaybackManager.getPlayer()?.playbackState == Player.STATE_IDLE) LivePlaybackManager.retryCurrentStream()
                    else channels.getOrNull(channelIndex)?.let { showZap(it, "") }
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    toggleLivePause(); return true
                }
                // Left and right move through the timeshift buffer by SEEK_STEP_MS (10 s).
                KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_DPAD_LEFT -> { LivePlaybackManager.seekBack(SEEK_STEP_MS); return true }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_DPAD_RIGHT -> { LivePlaybackManager.seekForward(SEEK_STEP_MS); return true }
            }
            return super.onKeyDown(keyCode, event)
        }
        val p = vodPlayer ?: return super.onKeyDown(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // OK goes first to a focused skip-intro button, then to a focused next-episode
                // chip, and otherwise toggles play and pause.
                if (skipMarkers?.isIntroFocused() == true) { skipMarkers?.performSkip(); return true }
                if (binding.nextEpisodeChip.hasFocus()) { playNextEpisode(); return true }
                if (p.isPlaying) p.pause() else p.play()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { p.seekTo(p.currentPosition + SEEK_STEP_MS); return true }
            // Rewinding stops at 0.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> { p.seekTo((p.currentPosition - SEEK_STEP_MS).coerceAtLeast(0L)); return true }
            KeyEvent.KEYCODE_CAPTIONS -> { trackPicker?.show(p, TrackPickerController.Tab.SUBTITLES); return true }
            KeyEvent.KEYCODE_MENU -> { trackPicker?.show(p, TrackPickerController.Tab.AUDIO); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Progress is also saved whenever the activity leaves the foreground.
        saveProgress()
    }

    override fun onDestroy() {
        tickerJob?.cancel()
        // Live teardown only unhooks this screen from the shared player. VOD teardown stops its
        // player, clears NowPlaying, releases the controllers and resumes live playback.
        if (playbackMode == "live") {
            LivePlaybackManager.setWatchdogUiListener(null)
            LivePlaybackManager.setTimeshiftListener(null)
            LivePlaybackManager.retuneCallback = null
            LivePlaybackManager.detachFromPlayerView(binding.playerView)
            zapInfoBar?.destroy()
        } else {
            vodPlayer?.removeListener(vodListener)
            vodPlayer?.stop()
            NowPlaying.stopped(this)
            skipMarkers?.release()
            trackPicker?.destroy()
            pauseScreensaver?.release()
            LivePlaybackManager.resumeAfterVod(this)
        }
        // The lights are restored on a separate IO scope, because lifecycleScope is cancelled with
        // the activity.
        if (goveePlaybackOffActive) CoroutineScope(Dispatchers.IO).launch { goveePowerResult(true) }
        super.onDestroy()
    }

    private fun formatMs(ms: Long): String {
        // Negative times show as "0:00". For example, 65,000 ms gives "1:05" and 3,725,000 ms
        // gives "1:02:05".
        val s = (ms / 1000L).coerceAtLeast(0L)
        return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }

    companion object {
        private const val SEEK_STEP_MS = 10_000L
        /**
         * The number of back-to-back autoplays that triggers the "still watching?" prompt.
         */
        private const val STILL_WATCHING_AFTER = 3
        private const val TAKE_OVER_RETRY_MS = 3_000L
        private val DECODER_ERRORS = setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        )
    }
}

/** Applies a joiner's recovered series to the player (main thread). */
internal fun applyRecoveredSeriesMatch(act: PlayerActivity, episodeId: String, hitSeries: VodItem, season: Int, episode: Int) {
    // Hands the recovered series, season and episode to the activity's own handler.
    act.kickJoinerSeriesRecoveryHit(episodeId, hitSeries, season, episode)
}
