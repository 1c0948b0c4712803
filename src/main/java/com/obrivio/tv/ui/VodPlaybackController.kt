package com.obrivio.tv.ui

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.obrivio.tv.admin.AdminLogCollector
import com.obrivio.tv.admin.PlaybackTracker
import com.obrivio.tv.network.XtreamClient

/**
 * Process-wide ExoPlayer instance shared by the series and movie screens,
 * plus the playback context and metadata the players read.
 *
 * Not a Compose observable: this object is plain shared state.
 */
object VodPlaybackController {
    var player: ExoPlayer? = null
        private set

    /** Created together with [player]; non-null whenever [player] is. */
    var trackSelector: DefaultTrackSelector? = null
        private set

    private var appContext: Context? = null

    var currentUrl: String = ""
        private set
    var currentSeriesId: String = ""
        private set
    var currentSeriesName: String = ""
        private set
    var currentSeriesCover: String = ""
        private set
    var currentCategoryId: String = ""
        private set
    var currentEpisodeId: String = ""
        private set
    var currentMovieId: String = ""
        private set

    /** VOD/episode metadata set via [updateMeta]. */
    @Volatile
    var currentTitle: String = ""
        private set
    @Volatile
    var currentPosterUrl: String = ""
        private set
    @Volatile
    var currentSynopsis: String = ""
        private set
    @Volatile
    var currentYear: String = ""
        private set
    @Volatile
    var currentGenre: String = ""
        private set
    @Volatile
    var currentRating: String = ""
        private set
    @Volatile
    var currentDuration: String = ""
        private set

    /** Whether the last [updateMeta] snapshot was marked as TMDB-enriched. */
    @Volatile
    var currentTmdbEnriched: Boolean = false
        private set

    /**
     * Listener invoked when the URL changes via [updateContext].
     */
    @Volatile
    var urlChangeListener: (() -> Unit)? = null

    /** Notified on every [updateMeta], [updateNext] and [release] call. */
    private val metaListeners = mutableSetOf<() -> Unit>()
    private var lastNotifiedUrl: String = ""

    /**
     * Episode framing for the current series session: episode title, season
     * and episode number. Reset to empty / -1 by [release].
     */
    @Volatile
    var currentEpisodeTitle: String = ""
        private set
    @Volatile
    var currentSeasonNumber: Int = -1
        private set
    @Volatile
    var currentEpisodeNumber: Int = -1
        private set

    /**
     * The next episode's title and meta line, set via [updateNext]. Empty when
     * there is no next episode or outside a series session.
     */
    @Volatile
    var currentUpNextTitle: String = ""
        private set
    @Volatile
    var currentUpNextMeta: String = ""
        private set

    /**
     * Records the next-episode info. Null or blank values leave the fields
     * empty.
     */
    fun updateNext(title: String?, meta: String?) {
        currentUpNextTitle = (title ?: "").trim()
        currentUpNextMeta = (meta ?: "").trim()
        notifyMetaChanged()
    }

    /**
     * Records where we are in the series (episode title + season + episode
     * number).
     */
    fun updateEpisodeMeta(episodeTitle: String, season: Int, episode: Int) {
        // Unlike updateMeta and updateNext, this does not notify meta listeners. They see these
        // values only on the next notifying call.
        currentEpisodeTitle = episodeTitle.trim()
        currentSeasonNumber = season
        currentEpisodeNumber = episode
    }

    fun addMetaListener(cb: () -> Unit): () -> Unit {
        synchronized(metaListeners) { metaListeners.add(cb) }
        // The returned lambda unsubscribes. Because listeners are kept in a set, registering the
        // same callback twice stores it once, and one removal drops it.
        return { synchronized(metaListeners) { metaListeners.remove(cb) } }
    }

    private fun notifyMetaChanged() {
        // Listeners run on a copy, so a callback may unsubscribe or add listeners without
        // disturbing the loop. Each call is wrapped, so one failing listener does not stop the
        // rest.
        val snap = synchronized(metaListeners) { metaListeners.toList() }
        snap.forEach { runCatching { it() } }
    }

    /**
     * Update VOD metadata.
     *
     * [tmdbEnriched] marks this snapshot as already enriched from TMDB.
     *
     * Always fires meta-changed listeners, even when the URL is unchanged.
     */
    fun updateMeta(
        title: String? = null,
        posterUrl: String? = null,
        synopsis: String? = null,
        year: String? = null,
        genre: String? = null,
        rating: String? = null,
        duration: String? = null,
        tmdbEnriched: Boolean = false,
    ) {
        // Every field is overwritten, so any argument left out clears its previous value rather
        // than keeping it.
        currentTitle = (title ?: "").trim()
        currentPosterUrl = (posterUrl ?: "").trim()
        currentSynopsis = (synopsis ?: "").trim()
        currentYear = (year ?: "").trim()
        currentGenre = (genre ?: "").trim()
        currentRating = (rating ?: "").trim()
        currentDuration = (duration ?: "").trim()
        currentTmdbEnriched = tmdbEnriched
        notifyMetaChanged()
    }

    /**
     * Returns the shared player, creating it if needed.
     *
     * In Fire TV safe mode or on RAM-constrained devices the player is built
     * with an explicit [DefaultLoadControl] buffer configuration instead of
     * media3's default.
     */
    fun ensure(
        context: Context,
        fireTvSafeMode: Boolean,
    ): ExoPlayer {
        appContext = context.applicationContext
        val existing = player
        // A player that already exists is returned as is, so only the first call's fireTvSafeMode
        // choice shapes the player; later calls only refresh appContext.
        if (existing != null) return existing
        val selector = DefaultTrackSelector(appContext!!)
        trackSelector = selector
        val mediaSourceFactory = DefaultMediaSourceFactory(XtreamClient.sharedDataSourceFactory)
        // Fire TV safe mode: enable decoder fallback on codec initialisation failure.
        val renderersFactory = if (fireTvSafeMode) {
            DefaultRenderersFactory(appContext!!)
                .setEnableDecoderFallback(true)
        } else {
            null
        }
        val builder = if (renderersFactory != null) {
            ExoPlayer.Builder(appContext!!, renderersFactory)
        } else {
            ExoPlayer.Builder(appContext!!)
        }
        // Fire TV safe mode always takes the budget buffer path; other devices
        // take it when they report as low-RAM or have at most 1.5 GB total memory.
        val useBudgetLoadControl = fireTvSafeMode || run {
            val activityManager = appContext!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val ramClass = activityManager.isLowRamDevice
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            val totalMem = memInfo.totalMem
            ramClass ||
                (totalMem in 1L..(1_536L * 1_024L * 1_024L)) // <= 1.5 GB
        }
        if (useBudgetLoadControl) {
            // Budget buffers keep 20–50 s of media, start playback after 3 s buffered, and need 8
            // s to resume after a rebuffer.
            builder.setLoadControl(
                DefaultLoadControl.Builder().setBufferDurationsMs(
                    /* minBufferMs = */ 20_000,
                    /* maxBufferMs = */ 50_000,
                    /* bufferForPlaybackMs = */ 3_000,
                    /* bufferForPlaybackAfterRebufferMs = */ 8_000,
                ).build(),
            )
        }
        return builder
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(selector)
            .build()
            .also { p ->
                // Start playback as soon as the player is ready.
                p.playWhenReady = true
                player = p
            }
    }

    /**
     * Pauses playback if it's currently set to play. Returns true if it
     * paused, false if there was nothing playing to pause.
     */
    fun pauseIfPlaying(): Boolean {
        val p = player ?: return false
        // This checks the play intent, not actual playback, so a player that is buffering still
        // counts as playing and gets paused.
        if (!p.playWhenReady) return false
        runCatching { p.playWhenReady = false }
        // Returns true even if clearing playWhenReady threw.
        return true
    }

    fun attach(playerView: PlayerView?) {
        val current = player ?: return
        playerView?.player = current
        // The built-in controller stays hidden.
        playerView?.useController = false
    }

    fun detach(playerView: PlayerView?) {
        // Only unbinds the view when it shows this shared player, so a view bound to another
        // player is left alone.
        if (playerView?.player === player) {
            playerView?.player = null
        }
    }

    fun updateContext(
        url: String,
        seriesId: String,
        seriesName: String,
        seriesCover: String,
        categoryId: String,
        episodeId: String,
        movieId: String = "",
    ) {
        currentUrl = url.trim()
        currentSeriesId = seriesId.trim()
        currentSeriesName = seriesName.trim()
        currentSeriesCover = seriesCover.trim()
        currentCategoryId = categoryId.trim()
        currentEpisodeId = episodeId.trim()
        currentMovieId = movieId.trim()
        PlaybackTracker.onVodStarted(
            itemId = seriesId.ifBlank { movieId }.trim(),
            contentType = if (seriesId.isNotBlank()) "series" else "movies",
            streamUrl = url,
            title = seriesName.ifBlank { movieId.ifBlank { url } },
            posterUrl = seriesCover.trim(),
        )
        AdminLogCollector.info(
            "PLAYBACK", "STREAM_STARTED", "VOD: ${seriesName.ifBlank { movieId.ifBlank { url } }}",
            mapOf("stream" to seriesName.ifBlank { movieId.ifBlank { url } }),
        )
        // Fires the listener once per distinct non-blank URL. Calling again with the same URL, or
        // with a blank one, does not notify, and a throwing listener is only logged.
        if (currentUrl.isNotBlank() && currentUrl != lastNotifiedUrl) {
            lastNotifiedUrl = currentUrl
            runCatching { urlChangeListener?.invoke() }.onFailure {
                Log.w("HudsonWP", "VodPlaybackController urlChangeListener threw", it)
            }
        }
    }

    fun isActiveForSeries(seriesId: String): Boolean {
        val p = player ?: return false
        // A blank stored id never matches. STATE_IDLE counts as inactive even though the player
        // object exists.
        return currentSeriesId.isNotBlank() &&
            currentSeriesId == seriesId.trim() &&
            p.playbackState != Player.STATE_IDLE
    }

    fun isActiveForMovie(movieId: String): Boolean {
        val p = player ?: return false
        return currentMovieId.isNotBlank() &&
            currentMovieId == movieId.trim() &&
            p.playbackState != Player.STATE_IDLE
    }

    /**
     * The stored URL is already trimmed. Only the argument is trimmed here, and case is ignored.
     */
    fun isSameUrl(url: String): Boolean = currentUrl.equals(url.trim(), ignoreCase = true)

    fun release() {
        PlaybackTracker.onStreamStopped()
        // Logging happens before the fields are cleared, so the message still names the current
        // series, movie or URL.
        AdminLogCollector.info(
            "PLAYBACK", "STREAM_STOPPED", "VOD stopped: ${currentSeriesName.ifBlank { currentMovieId.ifBlank { currentUrl } }}",
        )
        // The state is cleared even if player release throws, and listeners are notified last so
        // they read the empty values.
        runCatching { player?.release() }
        player = null
        trackSelector = null
        currentUrl = ""
        lastNotifiedUrl = ""
        currentSeriesId = ""
        currentSeriesName = ""
        currentSeriesCover = ""
        currentCategoryId = ""
        currentEpisodeId = ""
        currentMovieId = ""
        currentTitle = ""
        currentPosterUrl = ""
        currentSynopsis = ""
        currentYear = ""
        currentGenre = ""
        currentRating = ""
        currentDuration = ""
        currentTmdbEnriched = false
        currentEpisodeTitle = ""
        currentSeasonNumber = -1
        currentEpisodeNumber = -1
        currentUpNextTitle = ""
        currentUpNextMeta = ""
        notifyMetaChanged()
    }
}
