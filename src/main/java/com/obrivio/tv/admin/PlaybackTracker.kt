package com.obrivio.tv.admin

import android.os.Handler
import android.os.Looper
import com.obrivio.tv.ui.VodPlaybackController

/**
 * What this TV is playing right now, for the heartbeat and the watch-party host screens.
 * Live starts set the content type "live"; VOD starts set "vod" with the VOD identity.
 */
object PlaybackTracker {
    @Volatile var currentStream: String? = null; private set
    @Volatile var currentStreamUrl: String? = null; private set
    @Volatile var currentContentType: String? = null; private set
    @Volatile var currentPosterUrl: String? = null; private set
    @Volatile var currentVodId: String? = null; private set
    /** "movies" or "series". */
    @Volatile var currentVodMode: String? = null; private set
    @Volatile var startedAtMs: Long = 0L; private set

    @Volatile var bitrate: Long = 0L; private set
    @Volatile var codec: String? = null; private set
    @Volatile var width: Int = 0; private set
    @Volatile var height: Int = 0; private set
    @Volatile var bufferAheadMs: Long = 0L; private set

    /** The episode id of the series episode playing, else null. */
    val currentVodEpisodeId: String?
        get() = if (currentContentType == "vod" && currentVodMode == "series")
            VodPlaybackController.currentEpisodeId.ifBlank { null } else null

    @Volatile private var lastPositionMs: Long = 0L

    /**
     * Position of the VOD player; 0 for live. The player answers only on its own thread: from
     * another thread the last position read is returned and a fresh read is posted there.
     */
    val currentPositionMs: Long
        get() {
            if (currentContentType != "vod") return 0L
            val player = VodPlaybackController.player ?: return lastPositionMs
            val looper = player.applicationLooper
            if (Looper.myLooper() == looper) {
                lastPositionMs = player.currentPosition
            } else {
                Handler(looper).post { runCatching { lastPositionMs = player.currentPosition } }
            }
            return lastPositionMs
        }

    /** A live stream (channel id, URL or title) started without a known URL. */
    fun onStreamStarted(name: String) {
        clearVod()
        currentStream = name
        currentContentType = "live"
        startedAtMs = System.currentTimeMillis()
    }

    fun onLiveStarted(url: String, name: String) {
        clearVod()
        currentStream = name
        currentStreamUrl = url
        currentContentType = "live"
        startedAtMs = System.currentTimeMillis()
    }

    /** [contentType] is "movies" or "series". */
    fun onVodStarted(itemId: String, contentType: String, streamUrl: String, title: String, posterUrl: String) {
        lastPositionMs = 0L
        currentStream = title
        currentStreamUrl = streamUrl
        currentContentType = "vod"
        currentPosterUrl = posterUrl.ifBlank { null }
        currentVodId = itemId
        currentVodMode = contentType
        startedAtMs = System.currentTimeMillis()
    }

    fun onStreamStopped() {
        clearVod()
        currentStream = null
        currentStreamUrl = null
        currentContentType = null
        startedAtMs = 0L
        bitrate = 0L; codec = null; width = 0; height = 0; bufferAheadMs = 0L
    }

    fun updateMetrics(bitrate: Long, codec: String?, width: Int, height: Int, bufferAhead: Long) {
        this.bitrate = bitrate
        this.codec = codec
        this.width = width
        this.height = height
        this.bufferAheadMs = bufferAhead
    }

    private fun clearVod() {
        currentStreamUrl = null
        currentPosterUrl = null
        currentVodId = null
        currentVodMode = null
    }
}
