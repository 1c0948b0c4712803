/*
 * Keeps watch progress, profiles and favorite-style collections in step between devices on the
 * local network. Each device runs a small HTTP server, advertises it over DNS-SD, and discovers
 * peers of the same service type plus a separate desktop service type; the resulting peers map
 * drives both pushing and pulling. Local progress saves are queued in pendingProgress and bump
 * version counters in a dedicated preferences file. They are pushed after a debounce, and any peer
 * reporting a higher syncVersion is pulled from first. Background jobs on one IO scope rediscover
 * peers, pull while idle and log per-minute traffic counters; start creates all of this and stop
 * tears it down.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.ui.ProfilesStore
import fi.iki.elonen.NanoHTTPD
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * All state lives in this singleton, so every caller shares one server, one peer table and one set
 * of jobs; the started flag is what keeps a second start from creating duplicates.
 */
object PlaybackLanSyncManager {
    private const val TAG = "PlaybackLanSync"

    /**
     * These three keys live in the HUDSON_PREFS file; sync enabled and quiet-live both read as
     * true when never written.
     */
    private const val KEY_SYNC_ENABLED = "pref_lan_sync_enabled"
    /**
     * The stored key name differs from the constant name; when it is absent, currentLeaderDeviceId
     * falls back to AppPreferences.lanSyncAuthorityEnabled.
     */
    private const val KEY_SYNC_PRIMARY_DEVICE = "pref_lan_sync_authority_enabled"
    private const val KEY_SYNC_QUIET_LIVE = "pref_sync_quiet_live_tv"

    /**
     * Version counters and the leader lease sit in their own preferences file; every counter reads
     * as 1 when absent, and last-updated and lease-until read as 0.
     */
    private const val META_PREFS = "hudson_lan_sync_meta_v2"
    private const val KEY_SYNC_VERSION = "sync_version"
    private const val KEY_PROFILES_VERSION = "profiles_version"
    private const val KEY_PROGRESS_VERSION = "progress_version"
    private const val KEY_FAVORITES_VERSION = "favorites_version"
    private const val KEY_WATCH_LATER_VERSION = "watch_later_version"
    private const val KEY_LAST_UPDATED = "last_updated_ms"
    private const val KEY_LEADER_DEVICE_ID = "leader_device_id"
    private const val KEY_LEADER_LEASE_UNTIL = "leader_lease_until"
    /**
     * A non-authority device keeps a recorded leader only until this 60-second lease runs out,
     * then claims leadership itself on the next digest.
     */
    private const val LEASE_MS = 60_000L

    // NSD service type advertised by desktop peers
    private const val DESKTOP_SERVICE_TYPE = "_hudsontv._tcp."
    // LAN sync NSD service (TV <-> TV)
    private const val SERVICE_TYPE = "_hudsontvsync._tcp."
    private const val SERVICE_NAME_PREFIX = "HudsonTV-Sync"
    private const val DEFAULT_PORT = 8787
    private const val HUDSON_PREFS = "hudson_tv_prefs"
    /**
     * Debounce applied after a local save or when playback stops; each new save restarts it, so
     * only the last save in a burst triggers a flush.
     */
    private const val FLUSH_DEBOUNCE_MS = 10_000L
    /**
     * Used instead of the 10-second debounce when the device profile reports safe mode at level 2
     * or higher.
     */
    private const val FLUSH_DEBOUNCE_FIRE_SAFE_MS = 30_000L
    /**
     * While playback is active and quiet mode is on, non-forced flushes run at most once per 90
     * seconds.
     */
    private const val QUIET_SYNC_INTERVAL_MS = 90_000L
    /**
     * Every buffering event moves the suppression deadline 25 seconds past that event, and
     * flushPending does nothing before the deadline.
     */
    private const val BUFFER_SUPPRESS_MS = 25_000L
    private const val DISCOVERY_INTERVAL_MS = 15 * 60_000L
    /**
     * 10 minutes plus the 15-minute discovery interval, 1,500,000 ms, so a peer re-resolved on
     * each rediscovery pass keeps 10 minutes of slack before expirePeers drops it.
     */
    private const val PEER_TTL_MS = 10 * 60_000L + DISCOVERY_INTERVAL_MS

    /**
     * The idle pull loop wakes every 10 minutes but skips the pull while playback is active.
     */
    private const val PERIODIC_PULL_IDLE_MS = 10 * 60_000L

    /**
     * Flipped with compareAndSet in start and stop, so only one call of each actually runs its
     * body.
     */
    internal val started = AtomicBoolean(false)
    /**
     * Set by onPlaybackStateChanged; read by quiet mode in flushPending and by the idle pull loop.
     */
    internal val playbackActive = AtomicBoolean(false)

    internal data class Peer(
        val host: String,
        val port: Int,
        val seenAtMs: Long,
    )

    internal data class SyncDigest(
        val syncVersion: Long,
        val profilesVersion: Long,
        val progressVersion: Long,
        val favoritesVersion: Long,
        val watchLaterVersion: Long,
        val lastUpdatedAtMs: Long,
        val leaderDeviceId: String,
        val leaderLeaseUntilMs: Long,
    )

    internal data class DesktopPeer(
        val name: String,
        val host: String,
        val port: Int,
        val seenAtMs: Long,
    )

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by NSD service name, so re-resolving the same service overwrites its entry and
     * refreshes seenAtMs.
     */
    internal val peers = ConcurrentHashMap<String, Peer>()
    /**
     * Desktop services are only listed for display through desktopPeerNames; nothing here pushes
     * to or pulls from them.
     */
    internal val desktopPeers = ConcurrentHashMap<String, DesktopPeer>()
    /**
     * Last digest JSON fetched from each peer, keyed by "host:port", which is why peer removal
     * rebuilds that key from the removed Peer.
     */
    internal val peerDigests = ConcurrentHashMap<String, org.json.JSONObject>()
    /**
     * Keyed by "profileId:contentKey", so a newer save for the same item replaces the queued one
     * instead of queuing both.
     */
    private val pendingProgress = ConcurrentHashMap<String, VodProgressStore.PlaybackProgress>()

    /**
     * Updated when a push reaches any peer or a pull changes local data; read through
     * lastSyncAtMs().
     */
    @Volatile private var lastSyncAtMs: Long = 0L
    /**
     * Timestamp of the last flush allowed through quiet mode; it is only written on the quiet
     * path.
     */
    @Volatile private var lastQuietSyncAtMs: Long = 0L
    @Volatile private var lastBufferedSuppressionUntilMs: Long = 0L
    /**
     * Watermark sent as "since" in pull requests. It starts at 0, so the first pull asks for
     * everything the peer will return. It is kept only in memory.
     */
    @Volatile private var lastPullEpochMs: Long = 0L
    private val backgroundHttp: OkHttpClient by lazy { TrafficHttpClients.background() }

    /**
     * Job and listener handles are kept so that stop can cancel them and unregister them from
     * NsdManager.
     */
    private var flushJob: Job? = null
    private var periodicPullJob: Job? = null
    private var periodicDiscoveryJob: Job? = null
    private var statsJob: Job? = null
    @Volatile private var server: SyncHttpServer? = null
    private var nsdManager: NsdManager? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var desktopDiscoveryListener: NsdManager.DiscoveryListener? = null
    @Volatile internal var appContext: Context? = null

    /**
     * Traffic counters for the current one-minute window, zeroed by the stats job after each log
     * line and again by stop.
     */
    @Volatile internal var reqCountWindow: Long = 0L
    @Volatile internal var bytesSentWindow: Long = 0L
    @Volatile internal var bytesRecvWindow: Long = 0L

    /**
     * Only the first call proceeds. Prefs are seeded before the server starts so the device id and
     * pair token exist before any request is checked, and the application context is stored so the
     * singleton never holds a shorter-lived context.
     */
    fun start(context: Context) {
        if (!started.compareAndSet(false, true)) return
        val appCtx = context.applicationContext
        appContext = appCtx
        ensurePrefsSeeded(appCtx)
        startServer(appCtx)
        startAdvertiser(appCtx)
        startDiscovery(appCtx)
        schedulePeriodicDiscovery()
        schedulePeriodicPull()
        scheduleStatsWindowLog()
        InternalLogBuffer.log("SYNC", "Started LAN sync manager")
        Log.i(TAG, "Started LAN sync manager")
    }

    /**
     * Cancels jobs, stops both discoveries, unregisters the advertisement and stops the server,
     * each inside runCatching so one failure does not skip the rest. It then clears all peer and
     * pending state, so a later start begins from scratch.
     */
    fun stop() {
        if (!started.compareAndSet(true, false)) return
        flushJob?.cancel()
        flushJob = null
        periodicPullJob?.cancel()
        periodicPullJob = null
        periodicDiscoveryJob?.cancel()
        periodicDiscoveryJob = null
        statsJob?.cancel()
        statsJob = null
        runCatching { discoveryListener?.let { nsdManager?.stopServiceDiscovery(it) } }
        discoveryListener = null
        runCatching { desktopDiscoveryListener?.let { nsdManager?.stopServiceDiscovery(it) } }
        desktopDiscoveryListener = null
        runCatching { registrationListener?.let { nsdManager?.unregisterService(it) } }
        registrationListener = null
        nsdManager = null
        runCatching { server?.stop() }
        server = null
        peers.clear()
        desktopPeers.clear()
        peerDigests.clear()
        pendingProgress.clear()
        reqCountWindow = 0L
        bytesSentWindow = 0L
        bytesRecvWindow = 0L
        appContext = null
        InternalLogBuffer.log("SYNC", "Stopped LAN sync manager")
        Log.i(TAG, "Stopped LAN sync manager")
    }

    /**
     * Starts the manager on first use. Ending playback schedules a debounced flush, so progress
     * saved during playback goes out shortly afterwards.
     */
    fun onPlaybackStateChanged(context: Context, active: Boolean) {
        if (!started.get()) start(context)
        playbackActive.set(active)
        if (!active) {
            scheduleFlush(context, immediate = false)
        }
    }

    /**
     * Buffering=false does nothing; the suppression window simply expires 25 seconds after the
     * last buffering event.
     */
    fun onBufferingStateChanged(context: Context, buffering: Boolean) {
        if (!started.get()) start(context)
        if (buffering) {
            lastBufferedSuppressionUntilMs = System.currentTimeMillis() + BUFFER_SUPPRESS_MS
            InternalLogBuffer.log("LIVE", "Buffering detected; suppressing background sync for ${BUFFER_SUPPRESS_MS}ms")
        }
    }

    /**
     * Queues the save, then bumps the progress and sync versions so peers that read this device's
     * digest see it as newer and pull from it.
     */
    fun onLocalProgressSaved(context: Context, progress: VodProgressStore.PlaybackProgress) {
        if (!started.get()) start(context)
        pendingProgress[progress.profileId + ":" + progress.contentKey] = progress
        bumpProgressVersion(context.applicationContext)
        scheduleFlush(context, immediate = false)
    }

    /**
     * Read on each call rather than cached, so a settings change takes effect on the next flush or
     * idle pull.
     */
    fun isSyncEnabled(context: Context): Boolean {
        val appCtx = context.applicationContext
        return appCtx.getSharedPreferences(HUDSON_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SYNC_ENABLED, true)
    }

    fun lastSyncAtMs(): Long = lastSyncAtMs

    fun syncPeerCount(): Int = peers.size

    /**
     * Sorted newest-seen first, then distinct keeps the first, most recent, occurrence of a
     * repeated name.
     */
    fun desktopPeerNames(): List<String> =
        desktopPeers.values.sortedByDescending { it.seenAtMs }.map { it.name }.distinct()

    /**
     * force only skips the quiet-mode throttle; a disabled sync setting or an active buffering
     * window still stops the flush.
     */
    fun forceSyncNow(context: Context) {
        if (!started.get()) start(context)
        scope.launch { flushPending(context, force = true) }
    }

    /**
     * Runs a digest check and pull right away, regardless of playback state or the sync-enabled
     * setting.
     */
    fun pullFromPeersNow(context: Context) {
        if (!started.get()) start(context)
        scope.launch { pullFromPeersIfBehind(context, localDigest(context)) }
    }

    // ------------------------------------------------------------------
    // Flush / push
    // ------------------------------------------------------------------

    private fun scheduleFlush(context: Context, immediate: Boolean) {
        // Uses the application context so the delayed job does not keep the caller's context
        // alive.
        val appContext = context.applicationContext
        val delayMs = if (immediate) {
            0L
        } else {
            val fireSafe = isFireSafe(appContext)
            if (fireSafe) FLUSH_DEBOUNCE_FIRE_SAFE_MS else FLUSH_DEBOUNCE_MS
        }
        // Cancelling the previous job makes this a debounce. For example, saves at 0, 2 and 4
        // seconds with the 10-second delay produce one flush at about 14 seconds.
        flushJob?.cancel()
        flushJob = scope.launch {
            delay(delayMs)
            flushPending(appContext, force = false)
        }
    }

    /**
     * Gates run in order: sync disabled, buffering window, quiet-mode throttle, then no live
     * peers; each returns early. After the gates it pulls from newer peers before pushing, and it
     * pulls even when nothing is pending.
     */
    internal suspend fun flushPending(context: Context, force: Boolean) {
        if (!isSyncEnabled(context)) return

        val now = System.currentTimeMillis()
        // Applies even to forced flushes, since the force flag is checked only in the quiet-mode
        // branch below.
        if (now < lastBufferedSuppressionUntilMs) {
            InternalLogBuffer.log("TRAFFIC", "Background sync suppressed due to active buffering window")
            return
        }
        val activeTvQuiet = context.getSharedPreferences(HUDSON_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SYNC_QUIET_LIVE, true)
        // Example: an allowed flush at 100 s records 100 s; one at 150 s is deferred because 50 s
        // is less than 90 s; one at 200 s is allowed and records 200 s.
        if (!force && activeTvQuiet && playbackActive.get()) {
            if (now - lastQuietSyncAtMs < QUIET_SYNC_INTERVAL_MS) {
                InternalLogBuffer.log("TRAFFIC", "Quiet mode active during playback; sync deferred")
                return
            }
            lastQuietSyncAtMs = now
        }

        // Stale peers are dropped before the empty check, so a table that holds only expired peers
        // ends the flush here.
        expirePeers()
        if (peers.isEmpty()) return

        // Reading the digest can also write a leader lease as a side effect of
        // currentLeaderDeviceId.
        val local = localDigest(context)
        val lanToken = AppPreferences.get(context).lanPairToken
        val credToken = credAuthToken(context)
        val sourceDeviceId = AppPreferences.get(context).lanSyncDeviceId

        // Pull first if a peer has newer data
        pullFromPeersIfBehind(context, local)

        // Copies the queue so saves arriving during the network calls are not sent half-way and
        // stay queued for the next flush.
        val progressItems = HashMap(pendingProgress)
        if (progressItems.isEmpty()) return

        // Every peer receives the same payload, and the full profile list goes out alongside the
        // progress items.
        val payload = JSONObject().apply {
            put("deviceId", sourceDeviceId)
            put("syncVersion", local.syncVersion)
            put("progressVersion", local.progressVersion)
            put("updatedAt", System.currentTimeMillis())
            val arr = JSONArray()
            // Items are ordered newest first by updatedAtMs.
            progressItems.values.sortedByDescending { it.updatedAtMs }.forEach { arr.put(it.toJson()) }
            put("items", arr)
            put("profiles", buildProfilesPayload(context))
        }

        // One accepting peer is enough to treat the batch as delivered.
        var anySuccess = false
        peers.values.forEach { peer ->
            val url = "http://${peer.host}:${peer.port}/sync/push"
            val json = payload.toString()
            // Any exception, from a network error to a bad URL, counts as that peer failing, and
            // the loop moves on to the next peer.
            val ok = runCatching {
                countRequest(sentBytes = json.length.toLong())
                val req = Request.Builder()
                    .url(url)
                    .header("X-Hudson-Lan-Token", lanToken)
                    .header("X-Hudson-Cred-Token", credToken)
                    .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                // The body is read only to count received bytes; its contents are ignored, and any
                // 2xx status counts as success.
                backgroundHttp.newCall(req).execute().use { response ->
                    val recvSize = response.body?.bytes()?.size?.toLong() ?: 0L
                    countResponse(recvBytes = recvSize)
                    response.isSuccessful
                }
            }.getOrDefault(false)
            if (ok) anySuccess = true
        }

        if (anySuccess) {
            // Two-argument remove drops an entry only if it still equals the snapshot value, so a
            // newer save for the same item made during the push stays queued.
            progressItems.forEach { (key, value) -> pendingProgress.remove(key, value) }
            lastSyncAtMs = System.currentTimeMillis()
        }
    }

    // ------------------------------------------------------------------
    // Pull / pull-from-peers
    // ------------------------------------------------------------------

    internal fun pullFromPeersIfBehind(context: Context, local: SyncDigest) {
        // Makes blocking OkHttp calls, so it must run off the main thread; every caller here runs
        // it inside the IO scope. For each peer it fetches the digest, records it and pulls only
        // when the remote syncVersion is higher. A failure is logged for that peer only.
        if (peers.isEmpty()) return
        val lanToken = AppPreferences.get(context).lanPairToken
        val credToken = credAuthToken(context)
        // The watermark is captured once, so every peer in this pass is asked with the same
        // "since" even if an earlier pull in the loop advances it.
        val since = lastPullEpochMs
        peers.values.forEach { peer ->
            runCatching {
                val digestReq = Request.Builder()
                    .url("http://${peer.host}:${peer.port}/sync/stateDigest")
                    .header("X-Hudson-Lan-Token", lanToken)
                    .header("X-Hudson-Cred-Token", credToken)
                    .get().build()
                countRequest(sentBytes = 0L)
                backgroundHttp.newCall(digestReq).execute().use { response ->
                    val bytes = response.body?.bytes()
                    countResponse(recvBytes = bytes?.size?.toLong() ?: 0L)
                    if (!response.isSuccessful || bytes == null) return@use
                    val remote = org.json.JSONObject(String(bytes, Charsets.UTF_8))
                    // The digest is recorded even when the peer turns out not to be ahead.
                    peerDigests["${peer.host}:${peer.port}"] = remote
                    val remoteVersion = remote.optLong("syncVersion", 0L)
                    // Only the overall syncVersion is compared. With local 12, a remote 12 is
                    // skipped and a remote 15 triggers a pull.
                    if (remoteVersion <= local.syncVersion) return@use

                    // Pull progress records
                    val pullBody = JSONObject().apply {
                        put("since", since)
                        // Sending JSON null makes the /sync/pull handler below treat profileId as
                        // absent, so progress for all profiles comes back.
                        put("profileId", JSONObject.NULL)
                    }
                    val pullJson = pullBody.toString()
                    val pullReq = Request.Builder()
                        .url("http://${peer.host}:${peer.port}/sync/pull")
                        .header("X-Hudson-Lan-Token", lanToken)
                        .header("X-Hudson-Cred-Token", credToken)
                        .post(pullJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .build()
                    countRequest(sentBytes = pullJson.length.toLong())
                    backgroundHttp.newCall(pullReq).execute().use { pullResp ->
                        val pullBytes = pullResp.body?.bytes()
                        countResponse(recvBytes = pullBytes?.size?.toLong() ?: 0L)
                        if (!pullResp.isSuccessful || pullBytes == null) return@use
                        applyPulledPayload(context, JSONObject(String(pullBytes, Charsets.UTF_8)))
                    }
                }
            }.onFailure {
                Log.d(TAG, "pull/digest failed peer=${peer.host}:${peer.port} reason=${it.message}")
            }
        }
    }

    /**
     * Merges progress items, profiles and collections from one pull response, then advances the
     * pull watermark. It bumps the local versions only if progress or collections changed.
     */
    private fun applyPulledPayload(context: Context, payload: JSONObject) {
        val store = VodProgressStore(context)
        val items = payload.optJSONArray("items") ?: JSONArray()
        // VodProgressStore.mergeIncoming decides per item what is newer and reports whether
        // anything changed.
        val progressChanged = store.mergeIncoming(items)
        // Merge profiles
        val profileArr = payload.optJSONArray("profiles") ?: JSONArray()
        mergeProfiles(context, profileArr)
        // Merge favorites / watchlist / classics / channelFavorites
        val collectionsChanged = mergeCollectionPreferences(context, payload)
        // Advance lastPullEpochMs
        var maxEpochMs = lastPullEpochMs
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i)
            if (item != null) {
                // Prefers lastUpdatedEpochMs and falls back to updatedAt, and then to 0, for each
                // item.
                val ts = item.optLong("lastUpdatedEpochMs", item.optLong("updatedAt", 0L))
                if (ts > maxEpochMs) maxEpochMs = ts
            }
        }
        val pulledMax = payload.optLong("updatedAt", payload.optLong("timestamp", 0L))
        // Keeps the larger of the newest item time and the response's own time. Items at 1000 and
        // 2500 with updatedAt 3000 leave the watermark at 3000.
        lastPullEpochMs = if (pulledMax > maxEpochMs) pulledMax else maxEpochMs
        // Collection changes are also recorded under the progress version; both paths raise
        // syncVersion, so other peers will then see this device as ahead.
        if (progressChanged || collectionsChanged) {
            bumpProgressVersion(context)
            lastSyncAtMs = System.currentTimeMillis()
        }
    }

    // ------------------------------------------------------------------
    // Collections (favorites / watchlist / classics / channel favorites)
    // ------------------------------------------------------------------

    private fun mergeCollectionPreferences(context: Context, payload: JSONObject): Boolean {
        // An add-only union: ids from the peer that are missing locally get added, and nothing is
        // ever removed. As a result, a removal on one device does not spread to the others.
        val prefs = AppPreferences.get(context)
        var changed = false
        fun mergeIds(key: String, existing: () -> List<String>, add: (String) -> Unit) {
            // A key absent from the payload leaves that collection untouched.
            val arr = payload.optJSONArray(key) ?: return
            val current = existing().toHashSet()
            for (i in 0 until arr.length()) {
                val id = arr.optString(i).trim()
                if (id.isNotBlank() && !current.contains(id)) {
                    // Each add callback calls a toggle only after the matching is… check returns
                    // false, so the toggle can only add.
                    add(id)
                    changed = true
                }
            }
        }
        mergeIds("movieFavorites", { prefs.movieFavoriteIds })    { if (!prefs.isMovieFavorite(it))    prefs.toggleMovieFavorite(it) }
        mergeIds("seriesFavorites", { prefs.seriesFavoriteIds })  { if (!prefs.isSeriesFavorite(it))   prefs.toggleSeriesFavorite(it) }
        mergeIds("movieWatchLater", { prefs.movieWatchLaterIds }) { if (!prefs.isMovieWatchLater(it))  prefs.toggleMovieWatchLater(it) }
        mergeIds("seriesWatchLater", { prefs.seriesWatchLaterIds }){ if (!prefs.isSeriesWatchLater(it))prefs.toggleSeriesWatchLater(it) }
        mergeIds("movieClassics", { prefs.movieClassicIds })      { if (!prefs.isMovieClassic(it))     prefs.toggleMovieClassic(it) }
        mergeIds("seriesClassics", { prefs.seriesClassicIds })    { if (!prefs.isSeriesClassic(it))    prefs.toggleSeriesClassic(it) }
        mergeIds("channelFavorites", { prefs.channelFavoriteIds })  { if (!prefs.isChannelFavorite(it)) prefs.toggleChannelFavorite(it) }
        if (changed) Log.i(TAG, "SYNC_COLLECTIONS_MERGED — favorites, watch later, and classics synced from peer")
        return changed
    }

    // ------------------------------------------------------------------
    // HTTP server
    // ------------------------------------------------------------------

    private fun startServer(context: Context) {
        // The port is fixed at 8787. If start fails, for example because the port is taken, the
        // error is logged and server stays null, while advertising and discovery still go ahead.
        val s = SyncHttpServer(context, DEFAULT_PORT)
        runCatching {
            // The second argument asks NanoHTTPD to run its listener threads as daemon threads.
            s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
            server = s
            Log.i(TAG, "Sync server started on $DEFAULT_PORT")
        }.onFailure {
            Log.e(TAG, "Failed to start sync server", it)
        }
    }

    private fun startAdvertiser(context: Context) {
        val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        nsdManager = manager
        val info = NsdServiceInfo().apply {
            // The name joins the prefix, a dash and the device model, and is truncated to 60
            // characters.
            serviceName = (SERVICE_NAME_PREFIX + "-" + Build.MODEL).take(60)
            serviceType = SERVICE_TYPE
            port = DEFAULT_PORT
        }
        // All callbacks are empty; the listener is kept only so stop can unregister the service.
        val listener = object : NsdManager.RegistrationListener {
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo?) {}
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo?) {}
        }
        registrationListener = listener
        runCatching { manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    // ------------------------------------------------------------------
    // mDNS discovery
    // ------------------------------------------------------------------

    internal fun startDiscovery(context: Context) {
        // Called at start and again every 15 minutes. Each call builds fresh listeners for the
        // sync type and the desktop type and stops the previous ones first, which re-triggers
        // found and resolve callbacks and so refreshes seenAtMs.
        val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        nsdManager = manager

        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String?) {}
            override fun onDiscoveryStopped(serviceType: String?) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
                // peers.remove returns the removed Peer, whose host and port rebuild the
                // peerDigests key; an unknown name removes nothing.
                serviceInfo?.serviceName?.let { peers.remove(it) }?.let { peerDigests.remove("${it.host}:${it.port}") }
            }
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Keeps only the sync service type, compared by prefix.
                if (!serviceInfo.serviceType.orEmpty().startsWith("_hudsontvsync._tcp")) return
                manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        // A result with no host address or a non-positive port is dropped without
                        // being recorded.
                        val host = resolved.host?.hostAddress ?: return
                        if (resolved.port <= 0) return
                        peers[resolved.serviceName] = Peer(host, resolved.port, System.currentTimeMillis())
                    }
                })
            }
        }
        // The old listener is stopped before being replaced, so callbacks from the previous pass
        // stop arriving.
        discoveryListener?.let { runCatching { manager.stopServiceDiscovery(it) } }
        discoveryListener = listener
        runCatching { manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }

        val desktopListener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String?) {}
            override fun onDiscoveryStopped(serviceType: String?) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
                serviceInfo?.serviceName?.let { desktopPeers.remove(it) }
            }
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                val type = serviceInfo.serviceType.orEmpty()
                // Only services whose type starts with the desktop type are resolved and recorded.
                if (!type.startsWith(DESKTOP_SERVICE_TYPE)) return
                manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        val host = resolved.host?.hostAddress ?: return
                        if (resolved.port <= 0) return
                        desktopPeers[resolved.serviceName] = DesktopPeer(
                            name = resolved.serviceName.orEmpty(),
                            host = host,
                            port = resolved.port,
                            seenAtMs = System.currentTimeMillis(),
                        )
                    }
                })
            }
        }
        desktopDiscoveryListener?.let { runCatching { manager.stopServiceDiscovery(it) } }
        desktopDiscoveryListener = desktopListener
        runCatching { manager.discoverServices(DESKTOP_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, desktopListener) }
    }

    /**
     * The first repeat comes 15 minutes after start, since start already ran one discovery; after
     * stop, appContext is null and the loop is also cancelled.
     */
    private fun schedulePeriodicDiscovery() {
        periodicDiscoveryJob?.cancel()
        periodicDiscoveryJob = scope.launch {
            while (isActive) {
                delay(DISCOVERY_INTERVAL_MS)
                appContext?.let { startDiscovery(it) }
            }
        }
    }

    /**
     * A skipped cycle, caused by playback, disabled sync or no context, still waits the full 10
     * minutes before the next check.
     */
    private fun schedulePeriodicPull() {
        periodicPullJob?.cancel()
        periodicPullJob = scope.launch {
            while (isActive) {
                delay(PERIODIC_PULL_IDLE_MS)
                val ctx = appContext ?: continue
                // Only pull while nothing is playing
                if (playbackActive.get() || !isSyncEnabled(ctx)) continue
                expirePeers()
                pullFromPeersIfBehind(ctx, localDigest(ctx))
            }
        }
    }

    // ------------------------------------------------------------------
    // Stats
    // ------------------------------------------------------------------

    private fun scheduleStatsWindowLog() {
        // Every 60 seconds it logs the window's totals and then zeroes them.
        statsJob?.cancel()
        statsJob = scope.launch {
            while (isActive) {
                delay(60_000L)
                InternalLogBuffer.log(
                    "TRAFFIC",
                    "LAN sync window: requests=$reqCountWindow sent=${bytesSentWindow}B recv=${bytesRecvWindow}B",
                )
                reqCountWindow = 0L
                bytesSentWindow = 0L
                bytesRecvWindow = 0L
            }
        }
    }

    /**
     * Counts one request and adds its byte total, never letting a negative value lower the
     * counter.
     */
    private fun countRequest(sentBytes: Long = 0L, recvBytes: Long = 0L) {
        reqCountWindow += 1
        bytesSentWindow += max(0L, sentBytes + recvBytes)
    }

    /**
     * Negative sizes count as zero.
     */
    private fun countResponse(recvBytes: Long) {
        bytesRecvWindow += max(0L, recvBytes)
    }

    /**
     * Drops sync peers and desktop peers unseen for more than 1,500,000 ms, together with their
     * cached digests. A peer seen at t is still kept at t + 1,500,000 and removed at t +
     * 1,500,001.
     */
    private fun expirePeers() {
        val now = System.currentTimeMillis()
        val stale = peers.entries.filter { now - it.value.seenAtMs > PEER_TTL_MS }.map { it.key to it.value }
        stale.forEach { (key, peer) -> peers.remove(key); peerDigests.remove("${peer.host}:${peer.port}") }
        val staleDesktop = desktopPeers.entries.filter { now - it.value.seenAtMs > PEER_TTL_MS }.map { it.key }
        staleDesktop.forEach { desktopPeers.remove(it) }
    }

    // ------------------------------------------------------------------
    // Preferences seeding
    // ------------------------------------------------------------------

    private fun ensurePrefsSeeded(context: Context) {
        val app = AppPreferences.get(context)
        // Generated once and kept afterwards: the device id is a full random UUID, and the pair
        // token is the first 16 hex characters of another UUID with its dashes removed.
        if (app.lanSyncDeviceId.isBlank()) app.lanSyncDeviceId = UUID.randomUUID().toString()
        if (app.lanPairToken.isBlank()) app.lanPairToken = UUID.randomUUID().toString().replace("-", "").take(16)
        // Writes the current values back, defaulting to true, so both keys exist explicitly after
        // the first start.
        context.getSharedPreferences(HUDSON_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SYNC_ENABLED, context.getSharedPreferences(HUDSON_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SYNC_ENABLED, true))
            .putBoolean(KEY_SYNC_QUIET_LIVE, context.getSharedPreferences(HUDSON_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SYNC_QUIET_LIVE, true))
            .apply()
    }

    // ------------------------------------------------------------------
    // Profiles
    // ------------------------------------------------------------------

    private fun buildProfilesPayload(context: Context): JSONArray {
        val arr = JSONArray()
        ProfilesStore.getProfiles(context).forEach { profile ->
            arr.put(JSONObject().apply {
                // The profile name serves as both the id and the display name.
                put("profileId", profile.name)
                put("displayName", profile.name)
                put("avatarPath", profile.avatarPath ?: JSONObject.NULL)
                put("updatedAtMs", profile.updatedAt)
            })
        }
        return arr
    }

    /**
     * Adds profiles whose name is missing locally, matched case-insensitively, and sets the avatar
     * path when no local profile with that name already has it. The local list is read once before
     * the loop.
     */
    private fun mergeProfiles(context: Context, profiles: JSONArray) {
        if (profiles.length() == 0) return
        val local = ProfilesStore.getProfiles(context)
        var changed = false
        for (i in 0 until profiles.length()) {
            val item = profiles.optJSONObject(i) ?: continue
            // Falls back to profileId when displayName is blank; entries where both are blank are
            // skipped.
            val display = item.optString("displayName").trim().ifBlank { item.optString("profileId").trim() }
            if (display.isBlank()) continue
            if (local.none { it.name.equals(display, ignoreCase = true) }) {
                ProfilesStore.addProfile(context, display)
                changed = true
            }
            val avatar = item.optString("avatarPath").trim()
            if (avatar.isNotBlank() && local.none { it.name.equals(display, ignoreCase = true) && it.avatarPath == avatar }) {
                ProfilesStore.setAvatarFile(context, display, avatar)
                changed = true
            }
        }
        // Bumps the profiles version and syncVersion once for the whole batch.
        if (changed) bumpProfilesVersion(context)
    }

    // ------------------------------------------------------------------
    // Fire-safe detection
    // ------------------------------------------------------------------

    private fun isFireSafe(context: Context): Boolean {
        val caps = DeviceProfileRegistry.current(context)
        // True only when safe mode is on and its level is at least 2, which selects the 30-second
        // debounce.
        return caps.isFireTvSafeMode && caps.fireTvSafeModeLevel >= 2
    }

    // ------------------------------------------------------------------
    // Credential token helpers
    // ------------------------------------------------------------------

    private fun hudsonPrefs(context: Context) =
        context.getSharedPreferences(HUDSON_PREFS, Context.MODE_PRIVATE)

    /**
     * Returns "" when preferences are unavailable, when username or base URL is blank, or when
     * hashing fails. Devices signed into the same account on the same base URL derive the same
     * value, which hasValidToken accepts as an alternative to the pair token.
     */
    private fun credAuthToken(context: Context): String {
        val app = runCatching { AppPreferences.get(context) }.getOrNull() ?: return ""
        val username = app.username.trim()
        val baseUrl = app.baseUrl.trim()
        if (username.isBlank() || baseUrl.isBlank()) return ""
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(("hudsontv-lan-sync-v1:$username:$baseUrl").toByteArray(Charsets.UTF_8))
            // SHA-256 yields 32 bytes, or 64 hex characters, of which the first 24 are kept.
            bytes.joinToString("") { "%02x".format(it) }.take(24)
        }.getOrDefault("")
    }

    // ------------------------------------------------------------------
    // Version digest / leader lease
    // ------------------------------------------------------------------

    private fun metaPrefs(context: Context) =
        context.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE)

    /**
     * currentLeaderDeviceId may write a new lease, and the lease time is read afterwards, so the
     * digest carries the renewed value.
     */
    internal fun localDigest(context: Context): SyncDigest {
        val m = metaPrefs(context)
        val leaderId = currentLeaderDeviceId(context)
        val leaseUntil = m.getLong(KEY_LEADER_LEASE_UNTIL, 0L)
        return SyncDigest(
            syncVersion = m.getLong(KEY_SYNC_VERSION, 1L),
            profilesVersion = m.getLong(KEY_PROFILES_VERSION, 1L),
            progressVersion = m.getLong(KEY_PROGRESS_VERSION, 1L),
            favoritesVersion = m.getLong(KEY_FAVORITES_VERSION, 1L),
            watchLaterVersion = m.getLong(KEY_WATCH_LATER_VERSION, 1L),
            lastUpdatedAtMs = m.getLong(KEY_LAST_UPDATED, 0L),
            leaderDeviceId = leaderId,
            leaderLeaseUntilMs = leaseUntil,
        )
    }

    private fun bumpProgressVersion(context: Context) {
        bumpDomainVersion(context, KEY_PROGRESS_VERSION)
    }

    private fun bumpProfilesVersion(context: Context) {
        bumpDomainVersion(context, KEY_PROFILES_VERSION)
    }

    /**
     * Raises syncVersion and the given domain counter together in one edit and stamps
     * last-updated. Starting from absent values, both go from their default of 1 to 2.
     */
    private fun bumpDomainVersion(context: Context, domainKey: String) {
        val now = System.currentTimeMillis()
        val m = metaPrefs(context)
        m.edit()
            .putLong(KEY_SYNC_VERSION, m.getLong(KEY_SYNC_VERSION, 1L) + 1L)
            .putLong(domainKey, m.getLong(domainKey, 1L) + 1L)
            .putLong(KEY_LAST_UPDATED, now)
            .apply()
    }

    /**
     * An authority device renews a lease for itself on every call. Any other device returns the
     * recorded leader while the lease is still valid and otherwise claims leadership with a new
     * 60-second lease. Only local preferences are consulted here, never peer digests.
     */
    internal fun currentLeaderDeviceId(context: Context?): String {
        if (context == null) return ""
        val app = AppPreferences.get(context)
        val m = metaPrefs(context)
        // "unknown" stands in when no device id has been generated.
        val local = app.lanSyncDeviceId.ifBlank { "unknown" }
        val isAuthority = hudsonPrefs(context).getBoolean(KEY_SYNC_PRIMARY_DEVICE, app.lanSyncAuthorityEnabled)
        if (isAuthority) {
            val now = System.currentTimeMillis()
            val until = now + LEASE_MS
            m.edit().putString(KEY_LEADER_DEVICE_ID, local).putLong(KEY_LEADER_LEASE_UNTIL, until).apply()
            return local
        }
        val now = System.currentTimeMillis()
        val current = m.getString(KEY_LEADER_DEVICE_ID, "").orEmpty()
        val leaseUntil = m.getLong(KEY_LEADER_LEASE_UNTIL, 0L)
        // Example: a lease until 1,060,000 read at 1,050,000 returns the recorded leader; read at
        // 1,070,000, the device claims leadership until 1,130,000.
        if (current.isNotBlank() && leaseUntil > now) return current
        m.edit()
            .putString(KEY_LEADER_DEVICE_ID, local)
            .putLong(KEY_LEADER_LEASE_UNTIL, now + LEASE_MS)
            .apply()
        return local
    }

    // ------------------------------------------------------------------
    // HTTP server inner class
    // ------------------------------------------------------------------

    private class SyncHttpServer(
        private val context: Context,
        port: Int,
    ) : NanoHTTPD(port) {
        /**
         * Routes on method and path. Any exception thrown inside, including from body parsing,
         * becomes a 500 JSON reply instead of escaping into NanoHTTPD.
         */
        override fun serve(session: IHTTPSession): Response {
            return runCatching {
                // A missing method is treated as GET.
                val method = session.method?.name?.uppercase(Locale.US) ?: "GET"
                val uri = session.uri ?: ""
                when {
                    // The only route answered without a token check.
                    method == "GET" && uri == "/sync/hello" ->
                        jsonResponse(Response.Status.OK, JSONObject().apply {
                            put("ok", true)
                            put("deviceId", AppPreferences.get(context).lanSyncDeviceId)
                            put("appVersionCode", 11228)
                            put("capabilities", JSONObject().put("sync", true).put("profiles", true))
                            put("timestamp", System.currentTimeMillis())
                        })
                    // This is the data pullFromPeersIfBehind compares against; as a side effect,
                    // serving it can renew or claim the leader lease.
                    method == "GET" && uri == "/sync/stateDigest" -> {
                        if (!hasValidToken(session.headers))
                            return@runCatching jsonResponse(Response.Status.UNAUTHORIZED,
                                JSONObject().put("ok", false).put("message", "unauthorized"))
                        val digest = localDigest(context)
                        jsonResponse(Response.Status.OK, JSONObject().apply {
                            put("ok", true)
                            put("syncVersion", digest.syncVersion)
                            put("profilesVersion", digest.profilesVersion)
                            put("progressVersion", digest.progressVersion)
                            put("favoritesVersion", digest.favoritesVersion)
                            put("watchLaterVersion", digest.watchLaterVersion)
                            put("lastUpdatedAtMs", digest.lastUpdatedAtMs)
                            put("leaderDeviceId", digest.leaderDeviceId)
                            put("leaderLeaseUntilMs", digest.leaderLeaseUntilMs)
                            put("timestamp", System.currentTimeMillis())
                        })
                    }
                    // Both paths share one handler. Only progress items and profiles are merged
                    // here; collection arrays travel only in /sync/pull responses.
                    method == "POST" && (uri == "/sync/push" || uri == "/sync/pushProgress") -> {
                        if (!hasValidToken(session.headers))
                            return@runCatching jsonResponse(Response.Status.UNAUTHORIZED,
                                JSONObject().put("ok", false).put("message", "unauthorized"))
                        val files = HashMap<String, String>()
                        // For a non-form body, NanoHTTPD's parseBody puts the raw text under
                        // "postData".
                        session.parseBody(files)
                        val body = files["postData"].orEmpty()
                        val payload = runCatching { JSONObject(body) }.getOrElse {
                            return@runCatching jsonResponse(Response.Status.BAD_REQUEST,
                                JSONObject().put("ok", false).put("message", "invalid_json"))
                        }
                        val store = VodProgressStore(context)
                        val changed = store.mergeIncoming(payload.optJSONArray("items") ?: JSONArray())
                        mergeProfiles(context, payload.optJSONArray("profiles") ?: JSONArray())
                        // Profile changes have already bumped their own version inside
                        // mergeProfiles; this covers item changes.
                        if (changed) bumpProgressVersion(context)
                        jsonResponse(Response.Status.OK, JSONObject().apply {
                            put("ok", true)
                            put("changed", changed)
                            put("syncVersion", localDigest(context).syncVersion)
                            put("updatedAt", System.currentTimeMillis())
                        })
                    }
                    method == "POST" && uri == "/sync/pull" -> {
                        if (!hasValidToken(session.headers))
                            return@runCatching jsonResponse(Response.Status.UNAUTHORIZED,
                                JSONObject().put("ok", false).put("message", "unauthorized"))
                        val files = HashMap<String, String>()
                        session.parseBody(files)
                        // A missing or malformed body becomes an empty object, which means since 0
                        // and all profiles.
                        val body = runCatching { JSONObject(files["postData"].orEmpty()) }.getOrElse { JSONObject() }
                        val since = body.optLong("since", 0L)
                        val profileId = if (!body.isNull("profileId"))
                            // A blank value or the literal text "null" also means all profiles.
                            body.optString("profileId").trim().ifBlank { null }?.takeIf { !it.equals("null", ignoreCase = true) }
                        else null
                        val store = VodProgressStore(context)
                        // Returns at most 1000 items per request.
                        val items = store.listUpdatedSince(since, profileId, 1000)
                        val prefs = AppPreferences.get(context)
                        jsonResponse(Response.Status.OK, JSONObject().apply {
                            put("ok", true)
                            put("items", store.toSyncJson(items))
                            put("profiles", buildProfilesPayload(context))
                            put("movieFavorites", JSONArray(prefs.movieFavoriteIds))
                            put("seriesFavorites", JSONArray(prefs.seriesFavoriteIds))
                            put("movieWatchLater", JSONArray(prefs.movieWatchLaterIds))
                            put("seriesWatchLater", JSONArray(prefs.seriesWatchLaterIds))
                            put("movieClassics", JSONArray(prefs.movieClassicIds))
                            put("seriesClassics", JSONArray(prefs.seriesClassicIds))
                            put("channelFavorites", JSONArray(prefs.channelFavoriteIds))
                            put("syncVersion", localDigest(context).syncVersion)
                            put("updatedAt", System.currentTimeMillis())
                        })
                    }
                    method == "GET" && uri == "/sync/pullProgress" -> {
                        if (!hasValidToken(session.headers))
                            return@runCatching jsonResponse(Response.Status.UNAUTHORIZED,
                                JSONObject().put("ok", false).put("message", "unauthorized"))
                        // GET variant taking since and profileId as query parameters; unlike
                        // /sync/pull, its reply carries no collection arrays.
                        val since = session.parameters["since"]?.firstOrNull()?.toLongOrNull() ?: 0L
                        val profileId = session.parameters["profileId"]?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
                        val store = VodProgressStore(context)
                        val items = store.listUpdatedSince(since, profileId, 1000)
                        jsonResponse(Response.Status.OK, JSONObject().apply {
                            put("ok", true)
                            put("items", store.toSyncJson(items))
                            put("profiles", buildProfilesPayload(context))
                            put("syncVersion", localDigest(context).syncVersion)
                            put("updatedAt", System.currentTimeMillis())
                        })
                    }
                    else -> jsonResponse(Response.Status.NOT_FOUND,
                        JSONObject().put("ok", false).put("message", "not_found"))
                }
            }.getOrElse { error ->
                InternalLogBuffer.log("SYNC", "Sync server error", error)
                jsonResponse(Response.Status.INTERNAL_ERROR,
                    JSONObject().put("ok", false).put("message", "internal_error"))
            }
        }

        /**
         * Accepts a request if either the pair token or the credential token matches; headers are
         * found case-insensitively, and a blank expected or provided value never matches.
         */
        private fun hasValidToken(headers: Map<String, String>): Boolean {
            val expected = AppPreferences.get(context).lanPairToken.trim()
            val provided = headers.entries.firstOrNull { it.key.equals("x-hudson-lan-token", true) }?.value?.trim().orEmpty()
            if (expected.isNotBlank() && provided.isNotBlank() && expected == provided) return true
            val credExpected = credAuthToken(context).trim()
            val credProvided = headers.entries.firstOrNull { it.key.equals("x-hudson-cred-token", true) }?.value?.trim().orEmpty()
            return credExpected.isNotBlank() && credProvided.isNotBlank() && credExpected == credProvided
        }

        /**
         * Every reply, errors included, is a fixed-length UTF-8 JSON body.
         */
        private fun jsonResponse(status: Response.Status, body: JSONObject): Response =
            newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString())
    }
}
