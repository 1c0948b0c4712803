package com.obrivio.tv.ui

import android.content.Context
import com.obrivio.tv.data.HouseholdWatch
import com.obrivio.tv.ui.remote.RemoteCatalogStore
import com.obrivio.tv.ui.remote.RemoteDataProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What this TV plays, for the phone remote's `/state` ([RemoteDataProvider]) and the household's
 * now-watching board ([HouseholdWatch]; its entry is refreshed inside the board's freshness window
 * while playback lasts). The players call [playing] on each start or channel change and [stopped]
 * when playback ends.
 */
object NowPlaying {
    private const val REFRESH_MS = 15_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var refresh: Job? = null

    /** [kind] is "live" or "vod"; [positionMs] is read on the main thread at each refresh. */
    fun playing(
        ctx: Context, title: String, kind: String, channelId: String? = null, channelIndex: Int? = null,
        vodId: String = "", containerExt: String = "", positionMs: () -> Long = { 0L },
    ) {
        RemoteDataProvider.updateState(RemoteCatalogStore.RemoteState(
            playbackMode = kind, contentType = kind, title = title,
            channelId = channelId, channelIndex = channelIndex, isPlaying = true,
        ))
        val app = ctx.applicationContext
        val previous = refresh
        refresh = scope.launch {
            previous?.cancelAndJoin()
            while (true) {
                val position = positionMs()
                withContext(Dispatchers.IO) { HouseholdWatch.publishWatching(app, title, kind, position, vodId, containerExt) }
                delay(REFRESH_MS)
            }
        }
    }

    fun stopped(ctx: Context) {
        RemoteDataProvider.updateState(null)
        val app = ctx.applicationContext
        val previous = refresh
        refresh = scope.launch {
            previous?.cancelAndJoin()
            withContext(Dispatchers.IO) { HouseholdWatch.clearWatching(app) }
        }
    }
}
