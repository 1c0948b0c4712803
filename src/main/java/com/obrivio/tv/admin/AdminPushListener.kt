package com.obrivio.tv.admin

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.obrivio.tv.data.FixMatchManifestStore
import com.obrivio.tv.data.IntroSkipStore
import com.obrivio.tv.guide.EpgOrchestrator
import com.obrivio.tv.ui.BackdropThemesStore
import com.obrivio.tv.ui.FeaturedManifestStore
import com.obrivio.tv.ui.FeaturedTrailerStore
import com.obrivio.tv.ui.ProfilePickerBackdropStore
import com.obrivio.tv.ui.premium.vod.PremiumVodView
import com.obrivio.tv.ui.premium.vod.RailsManifestStore
import com.obrivio.tv.watchparty.WatchPartyConfig
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Firebase Realtime Database SSE push listener for the admin control plane.
 *
 * Two streams per active session:
 *
 *   1. {@code admin/devices/&lt;deviceId&gt;/commands} — per-device mailbox. Any new
 *      event wakes us; we poll the heartbeat endpoint and the chat manager
 *      immediately instead of waiting for the next heartbeat tick.
 *   2. {@code admin/broadcast} — fan-out events. Wake-poke for "epg_updated" /
 *      "backdrop_themes" / "featured_updated" / "rails_updated" /
 *      "introskip_updated" so we pull fresh data right away instead of at the
 *      next periodic refresh.
 *
 * Both streams run as children of one root job launched in the caller's
 * scope; [stop] cancels that root job and with it both streams.
 */
object AdminPushListener {
    private const val TAG = "AdminPushListener"

    // Backoff base — grows up to 60s. A stream that stayed up for 30s
    // resets the failure counter.
    private const val RECONNECT_DELAY_MS = 5_000L
    private const val HEALTHY_STREAM_MS = 30_000L

    private const val BROADCAST_POKE_PATH = "admin/broadcast"
    private const val BACKDROP_THEMES_CHILD = "backdrop_themes"
    private const val FEATURED_UPDATED_CHILD = "featured_updated"
    private const val EPG_UPDATED_CHILD = "epg_updated"
    private const val RAILS_UPDATED_CHILD = "rails_updated"
    private const val INTROSKIP_UPDATED_CHILD = "introskip_updated"

    private var rootJob: Job? = null

    /**
     * deviceId is inserted verbatim into the path.
     */
    internal fun deviceCommandsPath(deviceId: String): String = "admin/devices/$deviceId/commands"

    /**
     * Start both push streams. Idempotent — a second call while already
     * running is a no-op. Bound to the supplied [scope] so callers can
     * tie cancellation to whatever lifecycle they own.
     */
    fun start(context: Context, scope: CoroutineScope) {
        // rootJob is set only after the launch below, so the disabled check and the active check
        // both run before any stream starts.
        if (rootJob?.isActive == true) return
        if (!AdminConfig.isEnabled) {
            Log.i(TAG, "Admin disabled — push listener not started")
            return
        }
        val app = context.applicationContext
        val deviceId = DeviceIdentity.getDeviceId(app)
        // Both streams share this one transport.
        val transport = FirebaseRtdbTransport(WatchPartyConfig.DB_URL)

        rootJob = scope.launch(Dispatchers.IO) {
            // Each stream is a child of rootJob, so cancelling the root cancels both.
            launch {
                listenLoop(transport, deviceCommandsPath(deviceId)) { _ ->
                    // Wake the heartbeat round-trip. Both calls are best-effort.
                    runCatching { AdminHeartbeat.pollCommandsNow(app) }
                    runCatching { AdminChatManager.pollForNewMessages(app) }
                }
            }
            launch {
                listenLoop(transport, BROADCAST_POKE_PATH) { event ->
                    val child = event.path.trim('/').substringBefore('/')
                    // Root-level or unrecognised pokes wake the heartbeat round-trip.
                    if (child.isEmpty() || child !in listOf(
                            BACKDROP_THEMES_CHILD,
                            FEATURED_UPDATED_CHILD,
                            EPG_UPDATED_CHILD,
                            RAILS_UPDATED_CHILD,
                            INTROSKIP_UPDATED_CHILD,
                        )
                    ) {
                        // Only a root-level poke or an unrecognised child wakes the heartbeat;
                        // known feature children skip it.
                        runCatching { AdminHeartbeat.pollCommandsNow(app) }
                    }
                    // An empty child is a root-level poke, so it also runs every per-feature pull
                    // below.
                    if (child.isEmpty() || child == EPG_UPDATED_CHILD) {
                        runCatching { EpgOrchestrator.onEpgPokeReceived(app) }
                    }

                    // Per-feature pulls; a root-level poke refreshes every feature.
                    if (child.isEmpty() || child == BACKDROP_THEMES_CHILD) {
                        runCatching {
                            val updated = BackdropThemesStore.refreshFromR2(app)
                            // The picker is invalidated only when the refresh returned new themes.
                            if (updated != null) {
                                ProfilePickerBackdropStore.invalidate()
                                Log.i(
                                    TAG,
                                    "themes refreshed + picker invalidated " +
                                        "(${updated.backdrops.size} backdrops, themes=${updated.activeThemeIds})",
                                )
                            }
                        }.onFailure { Log.w(TAG, "themes push-pull failed", it) }
                    }
                    if (child.isEmpty() || child == FEATURED_UPDATED_CHILD) {
                        runCatching {
                            val updated = FeaturedManifestStore.refreshFromR2(app)
                            if (updated != null) {
                                // Trailers are told only when the manifest actually changed.
                                FeaturedTrailerStore.onManifestChanged(app)
                                Log.i(TAG, "featured refreshed: v${updated.version} (${updated.items.size} items)")
                            }
                        }.onFailure { Log.w(TAG, "featured push-pull failed", it) }
                    }
                    // Each feature pull has its own runCatching, so one failing feature does not
                    // block the others.
                    if (child.isEmpty() || child == RAILS_UPDATED_CHILD) {
                        // Refresh fix-match, then rails manifests, and always
                        // flush the VOD shelf cache.
                        runCatching {
                            // Fix-match is refreshed before rails. If it throws, the rails refresh
                            // and the shelf flush are both skipped for this poke.
                            FixMatchManifestStore.refreshFromR2(app)
                            val railsUpdated = RailsManifestStore.refreshFromR2(app)
                            // The shelf cache is flushed even when the rails refresh returns null.
                            PremiumVodView.invalidateShelfCache()
                            if (railsUpdated != null) {
                                Log.i(TAG, "rails refreshed: v${railsUpdated.version}")
                            }
                        }.onFailure { Log.w(TAG, "rails push-pull failed", it) }
                    }
                    if (child.isEmpty() || child == INTROSKIP_UPDATED_CHILD) {
                        runCatching {
                            if (IntroSkipStore.refreshFromR2(app)) {
                                Log.i(TAG, "introskip refreshed")
                            }
                        }.onFailure { Log.w(TAG, "introskip push-pull failed", it) }
                    }
                }
            }
        }
        Log.i(TAG, "Push listener started for deviceId=$deviceId")
    }

    /**
     * Stop both push streams. Idempotent.
     */
    fun stop() {
        // Clearing rootJob lets a later start launch fresh streams.
        rootJob?.cancel()
        rootJob = null
    }

    internal suspend fun listenLoop(
        transport: FirebaseRtdbTransport,
        path: String,
        onPoke: suspend (FirebaseRtdbTransport.SseEvent) -> Unit,
    ) {
        var consecutiveFailures = 0
        // The loop ends only when this coroutine's job is no longer active; a clean close and an
        // error both lead to a reconnect.
        while (coroutineContext[Job]?.isActive == true) {
            // elapsedRealtime is monotonic, so wall-clock changes cannot skew the healthy-stream
            // check.
            val streamOpenedAt = SystemClock.elapsedRealtime()
            try {
                // This blocks the IO thread until the stream ends. Only put and patch events poke.
                // A failing poke is swallowed so it never ends the stream.
                transport.streamBlocking(path) { event ->
                    if (event.type == "put" || event.type == "patch") {
                        Log.d(TAG, "Push event path=$path → pulling")
                        // Bridge the synchronous SSE callback into our suspending poke.
                        runBlocking { runCatching { onPoke(event) } }
                    }
                }
                // Clean close — reconnect.
                Log.i(TAG, "Stream closed cleanly path=$path — reconnecting")
            } catch (t: Throwable) {
                Log.w(TAG, "Stream error path=$path: ${t.message}")
            }
            // Compute backoff. A stream that ran ≥30s is "healthy" and resets
            // the failure counter, so a flaky network doesn't permanently slow
            // the reconnect to 60s.
            val ranFor = SystemClock.elapsedRealtime() - streamOpenedAt
            // Worked delays: failure 1 waits 5s, 2 waits 15s, 3 waits 30s, 4 and up wait 60s. A
            // stream that ran at least 30s resets the counter to 0, which still waits 5s.
            consecutiveFailures = if (ranFor >= HEALTHY_STREAM_MS) 0 else consecutiveFailures + 1
            val delayMs = when {
                consecutiveFailures <= 1 -> RECONNECT_DELAY_MS
                consecutiveFailures == 2 -> RECONNECT_DELAY_MS * 3
                consecutiveFailures == 3 -> RECONNECT_DELAY_MS * 6
                else -> 60_000L
            }
            withContext(Dispatchers.IO) {
                delay(delayMs)
            }
        }
    }
}
