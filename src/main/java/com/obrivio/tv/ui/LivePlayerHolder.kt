/*
 * Keeps one lazily built ExoPlayer per process, along with the URL, channel, category and guide
 * position of the current live stream, all as shared mutable state in this object. Screens bind a
 * PlayerView with attach and unbind it with detach, and playback keeps running after detach.
 * playLiveUrl starts audible playback, while prewarmLiveUrl loads a stream paused and muted. A
 * later resumePrewarmed, or an attach that finds a paused item, then unmutes it and logs the
 * start. stopAndRelease frees the player, so the next call builds a fresh one.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.obrivio.tv.admin.AdminLogCollector
import com.obrivio.tv.admin.PlaybackTracker

/**
 * Single source of truth для живого ExoPlayer.
 *
 * Задачи:
 * 1) Держать ОДИН экземпляр плеера на процесс
 * 2) Не пересоздавать его при переходах между экранами
 * 3) Хранить контекст просмотра (channelId, categoryId, guidePosition)
 */
object LivePlayerHolder {

    private var player: ExoPlayer? = null
    private var currentLiveUrl: String? = null
    private var currentChannelId: String? = null
    private var currentCategoryId: String? = null
    private var currentGuidePosition: Int = 0

    fun getOrCreate(context: Context): ExoPlayer {
        val appContext = context.applicationContext
        // Returns the existing instance if there is one. A new one is built from the application
        // context, so the held player does not reference the caller's context.
        player?.let { return it }

        val exo = ExoPlayer.Builder(appContext).build().apply {
            repeatMode = Player.REPEAT_MODE_OFF
            playWhenReady = true
        }
        player = exo
        return exo
    }

    fun attach(context: Context, view: PlayerView) {
        val exo = getOrCreate(context)
        view.player = exo
        if (exo.currentMediaItem != null && !exo.playWhenReady) {
            // Prewarmed stream exists paused — restore audible playback on re-attach.
            resumePrewarmed()
        }
    }

    fun detach(view: PlayerView) {
        if (view.player != null) {
            view.player = null
        }
        // Важно: НЕ останавливаем плеер при уходе с экрана.
    }

    fun playLiveUrl(
        context: Context,
        url: String,
        channelId: String?,
        categoryId: String?,
        guidePosition: Int?
    ) {
        val exo = getOrCreate(context)
        currentLiveUrl = url
        currentChannelId = channelId
        currentCategoryId = categoryId
        // A null or negative position keeps the previous value; for example, passing -1 while 5 is
        // stored leaves 5.
        if (guidePosition != null && guidePosition >= 0) {
            currentGuidePosition = guidePosition
        }

        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        // Volume is reset to full because an earlier prewarm may have left it at 0.
        runCatching { exo.volume = 1f }
        exo.setMediaItem(mediaItem)
        exo.prepare()
        exo.playWhenReady = true
        // The tracking key is the channel id, or the URL when the id is null.
        PlaybackTracker.onStreamStarted(channelId ?: url)
        AdminLogCollector.info(
            category = "PLAYBACK",
            code = "STREAM_STARTED",
            message = "Live: ${channelId ?: url}",
            context = mapOf("stream" to (channelId ?: url), "channelId" to (channelId ?: ""))
        )
    }

    /**
     * Подгрузить канал в фоновом (paused) режиме, с нулевой громкостью.
     *
     * Если уже прогрет именно этот url — no-op.
     */
    fun prewarmLiveUrl(context: Context, url: String, channelId: String?, categoryId: String?) {
        if (url.isBlank()) return
        // Asking to prewarm the URL that is already loaded returns here, so a stream that is
        // playing stays audible rather than being paused and muted.
        if (currentLiveUrl == url && player != null) {
            Log.d("LivePlayerHolder", "PREWARM noop — same url")
            return
        }
        val exo = getOrCreate(context)
        currentLiveUrl = url
        currentChannelId = channelId
        currentCategoryId = categoryId
        // volume = 0 пока прогреваемся.
        runCatching { exo.volume = 0f }
        exo.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
        exo.prepare()
        // The stream stays paused until resumePrewarmed or attach sets playWhenReady. The guide
        // position is not changed here.
        exo.playWhenReady = false
        Log.i("LivePlayerHolder", "PREWARM started channelId=$channelId url=$url")
    }

    /**
     * Поднять volume и нажать play для уже prewarmed потока.
     */
    fun resumePrewarmed() {
        val exo = player ?: return
        runCatching { exo.volume = 1f }
        exo.playWhenReady = true
        Log.i("LivePlayerHolder", "PREWARM resumed (audible)")
        // If both the channel id and the URL are null, playback still resumes but no start event
        // is recorded.
        val stream = currentChannelId ?: currentLiveUrl ?: return
        PlaybackTracker.onStreamStarted(stream)
        AdminLogCollector.info(
            category = "PLAYBACK",
            code = "STREAM_STARTED",
            message = "Live (prewarmed): $stream",
            context = mapOf("stream" to stream, "channelId" to (currentChannelId ?: ""))
        )
    }

    fun stopAndRelease() {
        val current = player ?: return
        // This is captured before the fields are reset, so the stop log can still name the stream.
        val stoppedStream = currentChannelId ?: currentLiveUrl
        // The calls are wrapped separately, so a failure in stop or clear still reaches release
        // and the state reset below.
        runCatching {
            current.playWhenReady = false
            current.stop()
            current.clearMediaItems()
        }
        runCatching { current.release() }
        // Only the player and URL are cleared; the channel, category and guide position stay
        // readable through the getters.
        player = null
        currentLiveUrl = null
        // The tracker is told about the stop even when there is no stream name to log.
        PlaybackTracker.onStreamStopped()
        if (stoppedStream != null) {
            AdminLogCollector.info(
                category = "PLAYBACK",
                code = "STREAM_STOPPED",
                message = "Live stopped: $stoppedStream"
            )
        }
    }

    fun getChannelId(): String? = currentChannelId

    fun getCategoryId(): String? = currentCategoryId

    fun getGuidePosition(): Int = currentGuidePosition

    fun getUrl(): String? = currentLiveUrl

    /**
     * Null or blank ids and negative positions keep the stored value; for example,
     * setGuideState(null, "c7", -1) changes only the channel.
     */
    fun setGuideState(categoryId: String?, channelId: String?, guidePosition: Int) {
        if (!categoryId.isNullOrBlank()) {
            currentCategoryId = categoryId
        }
        if (!channelId.isNullOrBlank()) {
            currentChannelId = channelId
        }
        if (guidePosition >= 0) {
            currentGuidePosition = guidePosition
        }
    }
}
