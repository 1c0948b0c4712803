/*
 * Holds the latest live-channel, movie, series and playback-state snapshots in one process-wide
 * object, along with fixed identity fields for the remote protocol. Each update method swaps in
 * whole new collections under a shared lock and then bumps that section's version counter. A
 * caller that kept an earlier copy of versions can therefore tell which sections changed. The
 * properties are publicly readable but can only be replaced through the update methods.
 */
package com.obrivio.tv.ui.remote

import android.os.Build
import java.util.concurrent.atomic.AtomicLong

object RemoteCatalogStore {
    data class LiveCategory(val id: String, val title: String)
    data class LiveChannel(
        val categoryId: String,
        val id: String,
        val title: String,
        val logoUrl: String?,
        val streamUrl: String? = null
    )

    data class VodCategory(val id: String, val title: String)
    data class VodItem(
        val id: String,
        val title: String,
        val posterUrl: String?,
        val synopsis: String? = null,
        val durationMs: Long? = null,
        val status: String? = null,
        val returnToAirDate: String? = null
    )

    /**
     * updatedAtMs defaults to the moment this RemoteState is constructed, not the moment
     * updateState stores it.
     */
    data class RemoteState(
        val screen: String? = null,
        val playbackMode: String? = null,
        val contentType: String? = null,
        val providerId: String? = null,
        val tmdbId: String? = null,
        val title: String? = null,
        val channelId: String? = null,
        val channelIndex: Int? = null,
        val progressMs: Long? = null,
        val durationMs: Long? = null,
        val isPlaying: Boolean? = null,
        val isBuffering: Boolean? = null,
        val updatedAtMs: Long = System.currentTimeMillis()
    )

    @JvmField
    val protocol: String = "hudson-remote"
    @JvmField
    val deviceName: String = Build.MODEL?.takeIf { it.isNotBlank() } ?: "Android TV"
    @JvmField
    val appVersion: String = "8.2"

    /**
     * Counters start at 1 and only increase. Each update call adds exactly one, even if the new
     * data equals the old, so 1 means that section was never updated.
     */
    private val liveVer = AtomicLong(1)
    private val vodMoviesVer = AtomicLong(1)
    private val vodSeriesVer = AtomicLong(1)
    private val stateVer = AtomicLong(1)

    /**
     * Only the update methods take this lock. Property getters and versions read without it.
     */
    private val lock = Any()

    var liveCategories: List<LiveCategory> = emptyList()
        private set
    var channels: List<LiveChannel> = emptyList()
        private set

    var movieCategories: List<VodCategory> = emptyList()
        private set
    /**
     * Keyed by VodCategory id. The map passed to updateVodMovies is stored as given.
     */
    var vodMoviesByCategoryId: Map<String, List<VodItem>> = emptyMap()
        private set

    var seriesCategories: List<VodCategory> = emptyList()
        private set
    var vodSeriesByCategoryId: Map<String, List<VodItem>> = emptyMap()
        private set

    var state: RemoteState? = null
        private set

    /**
     * Builds a new map on every access. The four counters are read one after another, not as a
     * single atomic snapshot.
     */
    val versions: Map<String, Long>
        get() = mapOf(
            "live" to liveVer.get(),
            "vod_movies" to vodMoviesVer.get(),
            "vod_series" to vodSeriesVer.get(),
            "state" to stateVer.get()
        )

    fun updateLive(categories: List<LiveCategory>, channelList: List<LiveChannel>) {
        synchronized(lock) {
            liveCategories = categories
            channels = channelList
            liveVer.incrementAndGet()
        }
    }

    fun updateVodMovies(
        categories: List<VodCategory>,
        itemsByCategoryId: Map<String, List<VodItem>>
    ) {
        synchronized(lock) {
            movieCategories = categories
            vodMoviesByCategoryId = itemsByCategoryId
            vodMoviesVer.incrementAndGet()
        }
    }

    fun updateVodSeries(
        categories: List<VodCategory>,
        itemsByCategoryId: Map<String, List<VodItem>>
    ) {
        synchronized(lock) {
            seriesCategories = categories
            vodSeriesByCategoryId = itemsByCategoryId
            vodSeriesVer.incrementAndGet()
        }
    }

    /**
     * Passing null clears the state and still advances the state counter.
     */
    fun updateState(newState: RemoteState?) {
        synchronized(lock) {
            state = newState
            stateVer.incrementAndGet()
        }
    }
}
