/*
 * Runs a shared-playback session ("watch party") between devices by reading and writing JSON nodes
 * under rooms/{roomId} in a Firebase Realtime Database through FirebaseRtdbTransport. A host
 * writes its room and then keeps playback state and heartbeats fresh from a 15 s sync loop, plus
 * the broadcast methods. Joiners take changes through handleRoomUpdate, which the 30 s room poll
 * feeds and which turns each patch into Events on the shared flow. Session state lives in this
 * singleton's volatile fields: role, room id, last-known playback fields and the player's provider
 * lambdas. startSession first calls leave, then sets identity and launches runSession, which
 * starts the role's loops; each loop stops once currentRoomId or the role changes. Chat messages
 * are deduplicated by a capped seen-id set and mirrored in a 50-entry local buffer.
 */
package com.obrivio.tv.watchparty

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.FeatureFlags
import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.ui.ProfilesStore
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport
import com.obrivio.tv.watchparty.transport.WpMessages
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Remote Watch Party engine on top of Firebase Realtime Database.
 *
 * Rooms live at `/rooms/{roomId}`; chat messages at
 * `/rooms/{roomId}/messages/{msgId}` and participant heartbeats at
 * `/rooms/{roomId}/participants/{deviceId}`.
 */
object RemoteWatchPartyManager {

    private const val TAG = "RemoteWatchParty"
    /**
     * One SharedPreferences file holds two values: the persistent room code under KEY_ROOM_ID and
     * the display-name override under KEY_DISP_NAME. getRoomId, setRoomId, getDisplayName,
     * setDisplayName and hasCustomDisplayName all read or write this file.
     */
    private const val PREFS_NAME = "watch_party"
    private const val KEY_ROOM_ID = "room_id"
    private const val KEY_DISP_NAME = "display_name"

    /** Age past which the host's last sync is treated as stale. */
    private const val HOST_PRESENCE_STALENESS_MS = 120_000L

    /** Interval at which the joiner refreshes its copy of the room state. */
    private const val JOINER_POLL_INTERVAL_MS = 30_000L

    /** Age past which a non-host participant's heartbeat is treated as a
     *  ghost and evicted. */
    private const val PARTICIPANT_STALENESS_MS = 60_000L

    /** Interval at which devices write their own heartbeat to
     *  `participants/{devId}.lastSeen`. */
    private const val PARTICIPANT_HEARTBEAT_MS = 15_000L

    /**
     * The watchdog tests its deadline before each 4 s delay. From Reconnecting it therefore checks
     * at about 4, 8, … 32 s, which is eight checks, before it gives up and emits Disconnected.
     */
    private const val RECONNECT_POLL_INTERVAL_MS = 4_000L
    private const val RECONNECT_TOTAL_WINDOW_MS = 30_000L

    /**
     * This caps how many stored messages backfillChatHistory replays to a joiner. It is also how
     * many messages the host's prune loop leaves under rooms/{roomId}/messages.
     */
    private const val FIREBASE_CHAT_MAX = 100

    /**
     * NONE means no session. isActive and lastSyncStateSnapshot test for it, and every background
     * loop re-checks HOST or JOINER on each pass.
     */
    enum class Role { NONE, HOST, JOINER }

    /**
     * Events are emitted with tryEmit. They are never suspended on, so a full buffer drops an
     * event rather than blocking the network or loop thread that produced it.
     */
    sealed class Event {
        data class SessionStarted(
            val roomId: String,
            val role: Role,
            val participantCount: Int,
            val initialState: WpMessages.SyncState?
        ) : Event()

        data class SessionEnded(val wasHost: Boolean) : Event()
        data class StreamChanged(val state: WpMessages.SyncState) : Event()
        data class TuneChannel(val channelId: String, val categoryId: String) : Event()
        data class SeekTo(val positionMs: Long) : Event()
        object Play : Event()
        object Pause : Event()
        data class ParticipantCountChanged(val count: Int) : Event()
        data class ChatMessageReceived(
            val senderName: String,
            val text: String,
            val isAdmin: Boolean,
            val type: String,
            val gifUrl: String? = null,
            val gifPreviewUrl: String? = null,
            val isLocal: Boolean = false
        ) : Event()
        object Disconnected : Event()
        object Reconnecting : Event()
        object Reconnected : Event()
        /**
         * Synchronized rejoin — everyone seeks to [resumeAtMs], waits for a
         * countdown until [countdownEndAtMs], then resumes with [isPlaying].
         */
        data class Resync(
            val resyncId: String,
            val resumeAtMs: Long,
            val countdownEndAtMs: Long,
            val isPlaying: Boolean
        ) : Event()
    }

    /**
     * The flow has zero replay. An event emitted while no collector is subscribed is not kept, and
     * 32 extra slots absorb bursts for slow collectors before tryEmit starts failing.
     */
    internal val _events = MutableSharedFlow<Event>(extraBufferCapacity = 32)
    val events: SharedFlow<Event> = _events.asSharedFlow()

    /**
     * The role and room id act as the session guard. leave resets both, and the heartbeat, poll,
     * sync, watchdog and chat loops re-read them on every pass.
     */
    var currentRole: Role = Role.NONE; internal set
    var currentRoomId: String? = null; internal set
    /**
     * Only refreshParticipants and pruneStaleParticipants change this value, and both floor it at
     * 1. A room whose participants node is empty still reports one viewer.
     */
    var participantCount: Int = 0; internal set
    /** Whether the room this device hosts is listed publicly, as last sent to it. */
    var currentIsPublic: Boolean = true; internal set

    /**
     * patchAsync is called from plain functions, while get and delete are called only from
     * coroutines. The code treats a null result from get as a missing node.
     */
    internal val firebase = FirebaseRtdbTransport(WatchPartyConfig.DB_URL)

    /** Owns every WP coroutine. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each start* method cancels the job it replaces before launching a new one, so restarting a
     * loop for the same session never leaves two copies running.
     */
    private var sseJob: Job? = null
    private var syncJob: Job? = null
    private var watchdogJob: Job? = null
    private var heartbeatJob: Job? = null
    private var joinerPollJob: Job? = null
    @Volatile private var chatReconcileJob: Job? = null
    private var chatPruneJob: Job? = null

    /**
     * This is empty until startSession fills it. It serves as this device's participant key and
     * its updatedBy and senderId stamp, and comparing against it filters this device's own echoed
     * writes and chat messages.
     */
    internal var deviceId: String = ""
    internal var displayName: String = ""

    /** Host-stamped `lastSyncAt` of the most recent patch written by
     *  another device. */
    @Volatile internal var lastHostSyncAtMs: Long = 0L
    /**
     * A position of -1 means unknown. A null isPlaying means no state has been seen yet, so a
     * joiner's first patch carrying isPlaying always emits Play or Pause.
     */
    @Volatile internal var lastKnownPositionMs: Long = -1L
    @Volatile internal var lastKnownIsPlaying: Boolean? = null
    @Volatile internal var lastKnownSyncedAtMs: Long = 0L
    @Volatile internal var lastKnownChannelId: String = ""
    @Volatile internal var lastKnownStreamUrl: String = ""
    @Volatile internal var lastKnownVodId: String = ""
    @Volatile internal var lastKnownVodMode: String = ""
    @Volatile internal var lastKnownTitle: String = ""
    /** Cached so [lastSyncStateSnapshot] and [parseRoomToSyncState] can
     *  fall back to the last content type the room reported. */
    @Volatile internal var lastKnownContentType: String = ""
    @Volatile internal var lastKnownEpisodeId: String = ""
    @Volatile internal var lastKnownSeriesTitle: String = ""
    @Volatile internal var lastKnownSeasonNumber: Int = -1
    @Volatile internal var lastKnownEpisodeNumber: Int = -1
    /**
     * The host sync loop stamps this wall-clock time at the start of each pass.
     */
    @Volatile internal var lastLoopBodyMs: Long = 0L

    /**
     * While true, [broadcastSync] only stamps the room's `lastSyncAt` and
     * `updatedBy` fields (so other devices don't think the host died) and
     * play/pause/seek broadcasts are skipped.
     */
    @Volatile var hostBroadcastSuspended: Boolean = false; private set

    /** Resync id this device last acted on; repeated patches carrying the
     *  same id are dropped. */
    @Volatile private var lastSeenResyncId: String = ""

    /** Debounce for [broadcastResync]. */
    @Volatile private var lastResyncBroadcastAtMs: Long = 0L
    /**
     * The debounce (3.5 s) is longer than the countdown (3 s). A second broadcastResync 2 s after
     * the first is dropped, so a new resync cannot replace one whose countdown is still running.
     */
    private const val RESYNC_DEBOUNCE_MS = 3_500L
    /** Countdown length of a resync. */
    private const val RESYNC_COUNTDOWN_MS: Long = 3_000L

    /** Latest `joinerReadyAt` the host has answered with a fresh resync. */
    @Volatile private var lastSeenJoinerReadyAt: Long = 0L

    /** Whether this device is currently in a WP session. */
    fun isActive(): Boolean = currentRole != Role.NONE

    /**
     * The currentRole property already compiles to a JVM getter named getCurrentRole(). This
     * function needs a different JVM name to avoid a signature clash.
     */
    @JvmName("readCurrentRole")
    fun getCurrentRole(): Role = currentRole

    /** [isActive] read as a property, as most callers do. */
    @get:JvmName("isActiveValue")
    val isActive: Boolean get() = currentRole != Role.NONE

    /**
     * Set by host and join before the session starts: the last live channel from AppPreferences,
     * or null when that value is blank or reading it throws. leave does not clear it, so it stays
     * readable after the session ends.
     */
    @Volatile
    var prePartyLiveChannelId: String? = null
        private set

    /**
     * Reading preferences here must not stop host or join, so any Throwable just yields null.
     */
    private fun capturePrePartyLiveChannel(context: Context) {
        prePartyLiveChannelId = try {
            AppPreferences(context).lastChannelId.takeIf { it.isNotBlank() }
        } catch (t: Throwable) { null }
        Log.i("RemoteWatchPartyManager", "PRE_PARTY_CHANNEL_CAPTURED id=${prePartyLiveChannelId ?: "<none>"}")
    }

    /** Drift between joiner and host position beyond which a joiner
     *  performs a corrective seek. */
    val SEEK_THRESHOLD_MS: Long get() = 4_000L

    /** Time of the last corrective seek, used to rate-limit them. */
    @Volatile private var lastCorrectiveSeekAtMs: Long = 0L

    /** Provides the local player's current position. */
    var positionMsProvider: (() -> Long)? = null

    /** Provide the current stream / channel / VOD identity of the local player. */
    var streamUrlProvider: (() -> String?)? = null
    /**
     * The player screens install these identity providers. Within this object they are only stored
     * and cleared by leave.
     */
    var channelIdProvider: (() -> String?)? = null
    var vodIdProvider: (() -> String?)? = null
    var vodModeProvider: (() -> String?)? = null
    var vodEpisodeIdProvider: (() -> String?)? = null

    /** Whether the local player is currently playing. */
    var isPlayingProvider: (() -> Boolean)? = null

    /** Whether the local player is currently buffering; a buffering joiner
     *  does not fire rate-limited corrective seeks. */
    var isBufferingProvider: (() -> Boolean)? = null

    /** [isPlayingProvider] under the name the player screens use. */
    var playingProvider: (() -> Boolean)?
        get() = isPlayingProvider
        /**
         * This setter writes through to isPlayingProvider, so both names share one slot. The JVM
         * name avoids a clash with the setPlayingProvider function below, which has the same
         * erased signature.
         */
        @JvmName("assignPlayingProvider") set(value) { isPlayingProvider = value }

    /**
     * Each install* JVM name avoids a clash with the setter that the matching var property already
     * compiles to, for example setPositionMsProvider(Function0).
     */
    @JvmName("installPositionMsProvider")
    fun setPositionMsProvider(provider: () -> Long) { positionMsProvider = provider }

    @JvmName("installPlayingProvider")
    fun setPlayingProvider(provider: () -> Boolean) { isPlayingProvider = provider }

    @JvmName("installStreamUrlProvider")
    fun setStreamUrlProvider(provider: () -> String?) { streamUrlProvider = provider }

    @JvmName("installChannelIdProvider")
    fun setChannelIdProvider(provider: () -> String?) { channelIdProvider = provider }

    @JvmName("installVodIdProvider")
    fun setVodIdProvider(provider: () -> String?) { vodIdProvider = provider }

    @JvmName("installVodModeProvider")
    fun setVodModeProvider(provider: () -> String?) { vodModeProvider = provider }

    @JvmName("installVodEpisodeIdProvider")
    fun setVodEpisodeIdProvider(provider: () -> String?) { vodEpisodeIdProvider = provider }

    /**
     * A channel and category waiting to be tuned. leave resets both to empty strings.
     */
    @Volatile var pendingTuneChannelId: String = ""
    @Volatile var pendingTuneCategoryId: String = ""

    /**
     * The chat buffer holds the 50 most recent entries and drops the oldest first. It is guarded
     * by chatBufferLock, and recentMessages returns a copy taken under that lock.
     */
    private const val CHAT_BUFFER_SIZE = 50
    private val chatBuffer = ArrayDeque<ChatEntry>()
    private val chatBufferLock = Any()
    /**
     * LinkedHashSet keeps insertion order, which lets markChatSeen evict the oldest ids. Compound
     * check-and-evict steps lock on the set itself, on top of the synchronized wrapper.
     */
    private val seenChatMsgIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    private const val SEEN_CHAT_CAP = 400
    /** Interval at which the stored chat is re-read to catch messages
     *  the live stream missed. */
    internal const val CHAT_RECONCILE_INTERVAL_MS = 12_000L

    // ═════════════════════════════════════════════════════════════════════
    //  PUBLIC API
    // ═════════════════════════════════════════════════════════════════════

    fun pauseHostBroadcast() {
        // Only a host can suspend. Joiners keep the last state they received because broadcastSync
        // then writes just the liveness stamps, and play/pause/seek broadcasts are skipped.
        if (currentRole != Role.HOST) return
        hostBroadcastSuspended = true
        Log.i(TAG, "HOST_BROADCAST_SUSPENDED \u2014 joiners freeze on last good state")
    }

    /**
     * This has no role check, so leave can clear the flag for any role and a new session starts
     * unsuspended.
     */
    fun resumeHostBroadcast() {
        if (hostBroadcastSuspended) {
            hostBroadcastSuspended = false
            Log.i(TAG, "HOST_BROADCAST_RESUMED \u2014 sync writes re-enabled")
        }
    }

    /**
     * Persistent room code — the host's identifier. Generated once
     * (8 characters from a confusable-free alphabet), stored in
     * preferences and reused for every session.
     */
    fun getRoomId(context: Context): String {
        // A stored code is reused only if it is exactly 8 characters long. Anything else,
        // including a missing value, is replaced by a newly generated code.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_ROOM_ID, null)
            ?.takeIf { it.length == 8 }
        if (existing != null) return existing

        val fresh = generateRoomCode()
        // apply() writes asynchronously, so the fresh code is returned at once while persistence
        // finishes in the background.
        prefs.edit().putString(KEY_ROOM_ID, fresh).apply()
        return fresh
    }

    /** Override the persistent room code with a given value. */
    fun setRoomId(context: Context, code: String) {
        // The code is trimmed, uppercased and cut to 8 characters. A shorter input such as "ab12"
        // is stored as "AB12", but the next getRoomId rejects it by length and overwrites it with
        // a generated code.
        val clean = code.trim().uppercase().take(8)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_ROOM_ID, clean).apply()
    }

    /** Resolves the participant's display name from (in priority order):
     *  1. Explicit override saved in preferences
     *  2. Active profile name from ProfilesStore (unless it is "Guest")
     *  3. Device model
     */
    fun getDisplayName(context: Context): String {
        // Priority order: a non-blank saved override, then the active profile name, then the
        // device model.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val override = prefs.getString(KEY_DISP_NAME, null)?.takeIf { it.isNotBlank() }
        if (override != null) return override

        try {
            val activeProfile = ProfilesStore.getActiveName(context).trim()
            // A profile named "Guest" in any letter case is skipped. A profile name longer than 24
            // characters is cut to 24.
            if (activeProfile.isNotBlank() && !activeProfile.equals("Guest", ignoreCase = true)) {
                return activeProfile.take(24)
            }
        } catch (_: Throwable) { /* profiles store may not be available */ }

        // Last resort: device model
        return Build.MODEL.take(24)
    }

    /**
     * A typed name may be up to 32 characters, while derived names are capped at 24. A blank saved
     * value is ignored by getDisplayName and hasCustomDisplayName.
     */
    fun setDisplayName(context: Context, name: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_DISP_NAME, name.trim().take(32)).apply()
    }

    /** True when a display name override has been saved explicitly. */
    fun hasCustomDisplayName(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_DISP_NAME, null)
            ?.isNotBlank() == true

    /**
     * The alphabet has 32 symbols and leaves out I, O, 0 and 1, so eight picks give 32^8 = 2^40
     * possible codes. String.random() uses Kotlin's default Random.
     */
    private fun generateRoomCode(): String =
        (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")

    /** Host a Remote Watch Party session in this device's persistent room. */
    @Suppress("LongParameterList")
    /** [host] under the argument names the TvBox lobby panel uses; a session starts playing. */
    fun host(
        context: Context,
        contentType: String,
        url: String,
        title: String = "",
        channelId: String = "",
        channelCategoryId: String = "",
        vodId: String = "",
        vodMode: String = "",
        initialPositionMs: Long = 0L,
        posterUrl: String = "",
        @Suppress("UNUSED_PARAMETER") initialPlaying: Boolean = true,
    ) = host(
        context, contentType, streamUrl = url, channelId = channelId, categoryId = channelCategoryId,
        title = title, vodId = vodId, vodMode = vodMode, positionMs = initialPositionMs, posterUrl = posterUrl,
    )

    /**
     * Hosting needs the watch-party feature flag and a device profile that supports hosting. It
     * then records the pre-party channel and starts a HOST session in this device's persistent
     * room.
     */
    fun host(
        context: Context,
        contentType: String,
        streamUrl: String = "",
        channelId: String = "",
        categoryId: String = "",
        title: String = "",
        vodId: String = "",
        vodMode: String = "",
        positionMs: Long = 0L,
        isPublic: Boolean = true,
        posterUrl: String = ""
    ) {
        if (!FeatureFlags.watchPartyEnabled(context)) {
            Log.w("RemoteWatchPartyManager", "WP plugin disabled — host() ignored")
            return
        }
        // When the device cannot host, the user is told through a Toast. The Toast is posted to
        // the main looper so host() can be called from any thread.
        if (!DeviceProfileRegistry.current(context).watchPartyHostSupported) {
            Log.w("RemoteWatchPartyManager", "Hardware does not support hosting — host() ignored")
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    context,
                    "Hosting isn't available on this device. You can still join a session.",
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }
        capturePrePartyLiveChannel(context)
        // startSession calls leave first. Any providers installed before this call are therefore
        // cleared and must be installed again after host returns.
        startSession(
            context, getRoomId(context), Role.HOST,
            contentType, streamUrl, channelId, categoryId, title,
            vodId, vodMode, positionMs, isPublic, posterUrl
        )
    }

    /** Join an existing Remote Watch Party by code. */
    fun join(context: Context, roomCode: String) {
        // Joining needs only the feature flag. There is no hardware check.
        if (!FeatureFlags.watchPartyEnabled(context)) {
            Log.w("RemoteWatchPartyManager", "WP plugin disabled — join() ignored")
            return
        }
        capturePrePartyLiveChannel(context)
        // Codes are trimmed and uppercased to match the uppercase codes getRoomId generates. The
        // empty content arguments mean a joiner learns all playback state from the room itself.
        val code = roomCode.trim().uppercase()
        startSession(context, code, Role.JOINER, "", "", "", "", "", "", "", 0L, true, "")
    }

    /** Sweeps stale rooms at most once per [STALE_SWEEP_INTERVAL_MS]. Non-blocking. */
    fun sweepStaleRoomsIfDue() {
        // lastStaleSweepAtMs starts at 0, so the first call always sweeps. Example: a sweep at
        // minute 0 blocks calls at minute 10, and the next sweep runs after minute 15.
        val now = System.currentTimeMillis()
        if (now - lastStaleSweepAtMs < STALE_SWEEP_INTERVAL_MS) return
        lastStaleSweepAtMs = now
        scope.launch { sweepStaleRooms(now) }
    }

    /** One-shot list of currently active rooms. */
    suspend fun listActiveRooms(): List<ActiveRoom> = withContext(Dispatchers.IO) {
        // Rooms are read on the IO dispatcher. Read failures give an empty list rather than an
        // exception.
        loadActiveRooms()
    }

    /**
     * Writes the host's playback state to the room. Stream / channel /
     * VOD fields are only included when non-blank.
     */
    fun broadcastSync(
        positionMs: Long,
        isPlaying: Boolean,
        streamUrl: String = "",
        channelId: String = "",
        vodId: String = "",
        vodMode: String = "",
        episodeId: String = ""
    ) {
        // This function does not check the role, so a joiner that calls it also writes the room.
        // Outside a session it does nothing.
        val room = currentRoomId ?: return
        // Stamping lastSyncAt while suspended keeps joiners' host-presence watchdog from reaching
        // its 120 s staleness limit.
        if (currentRole == Role.HOST && hostBroadcastSuspended) {
            // Suspended: only stamp last-sync + actor so the host still
            // looks alive, without overwriting playback state.
            firebase.patchAsync("rooms/$room", JSONObject().apply {
                put("lastSyncAt", System.currentTimeMillis())
                put("updatedBy", deviceId)
            })
            return
        }
        // The host's own cached values are updated before the write goes out, so
        // lastSyncStateSnapshot reflects them at once.
        lastKnownPositionMs = positionMs
        lastKnownIsPlaying = isPlaying
        val update = JSONObject().apply {
            put("positionMs", positionMs)
            put("isPlaying", isPlaying)
            put("lastSyncAt", System.currentTimeMillis())
            put("updatedBy", deviceId)
            // Blank identity arguments are left out of the patch, so the stored streamUrl,
            // channelId and VOD fields stay unchanged. The sync loop calls this with position and
            // play state only.
            if (streamUrl.isNotBlank()) put("streamUrl", streamUrl)
            if (channelId.isNotBlank()) put("channelId", channelId)
            if (vodId.isNotBlank()) put("vodId", vodId)
            if (vodMode.isNotBlank()) put("vodMode", vodMode)
            if (episodeId.isNotBlank()) put("episodeId", episodeId)
        }
        firebase.patchAsync("rooms/$room", update)
    }

    /** Writes a play/pause change to the room. */
    fun broadcastPlayPause(isPlaying: Boolean) {
        // When the host is suspended, nothing is written at all, not even the liveness stamp.
        val room = currentRoomId ?: return
        if (currentRole == Role.HOST && hostBroadcastSuspended) return
        lastKnownIsPlaying = isPlaying
        firebase.patchAsync("rooms/$room", JSONObject().apply {
            put("isPlaying", isPlaying)
            put("updatedBy", deviceId)
            put("lastSyncAt", System.currentTimeMillis())
        })
    }

    /** Writes a seek to the room; other devices pick up the new positionMs. */
    fun broadcastSeek(positionMs: Long) {
        // Joiners apply the new position in handleRoomUpdate, extrapolating it from lastSyncAt if
        // the room is playing.
        val room = currentRoomId ?: return
        if (currentRole == Role.HOST && hostBroadcastSuspended) return
        lastKnownPositionMs = positionMs
        firebase.patchAsync("rooms/$room", JSONObject().apply {
            put("positionMs", positionMs)
            put("updatedBy", deviceId)
            put("lastSyncAt", System.currentTimeMillis())
        })
    }

    /**
     * Host-only: writes a new resync (id, resume position, countdown end)
     * to the room so every joiner resumes on the same tick. Debounced to
     * one resync per [RESYNC_DEBOUNCE_MS].
     */
    fun broadcastResync(resumeAtMs: Long, isPlaying: Boolean) {
        // The resync id is a random UUID. handleRoomUpdate acts on each new id once, so repeated
        // deliveries of the same patch do not restart the countdown.
        val room = currentRoomId ?: return
        if (currentRole != Role.HOST) return
        val now = System.currentTimeMillis()
        // Example: a call 1 s after the last resync returns here, and so does a joinerReadyAt
        // answer arriving within that window.
        if (now - lastResyncBroadcastAtMs < RESYNC_DEBOUNCE_MS) return
        lastResyncBroadcastAtMs = now
        val resyncId = UUID.randomUUID().toString()
        firebase.patchAsync("rooms/$room", JSONObject().apply {
            put("resyncId", resyncId)
            put("resyncResumeAtMs", resumeAtMs)
            // The countdown end is an absolute time on the host's clock. Joiners compare it with
            // their own clock, so clock skew shortens or lengthens the countdown they see.
            put("resyncCountdownEnd", now + RESYNC_COUNTDOWN_MS)
            put("resyncIsPlaying", isPlaying)
            put("updatedBy", deviceId)
            put("lastSyncAt", now)
        })
    }

    /**
     * Joiner-only: stamps `joinerReadyAt`; the host answers with a fresh
     * [broadcastResync].
     */
    fun signalJoinerReady() {
        // The host reacts to this in handleRoomUpdate, but only when joinerReadyAt is larger than
        // the last value it answered.
        val room = currentRoomId ?: return
        if (currentRole != Role.JOINER) return
        firebase.patchAsync("rooms/$room", JSONObject().apply {
            put("joinerReadyAt", System.currentTimeMillis())
            put("joinerReadyBy", deviceId)
        })
    }

    /** Writes a LIVE channel change to the room. */
    fun broadcastChannelChange(channelId: String, categoryId: String = "", title: String = "") {
        // Setting contentType to "live" makes joiners skip the positionMs and isPlaying handling
        // for this patch. An empty categoryId is written as well, replacing any earlier value.
        val room = currentRoomId ?: return
        lastKnownChannelId = channelId
        firebase.patchAsync("rooms/$room", JSONObject().apply {
            put("channelId", channelId)
            put("categoryId", categoryId)
            put("contentType", "live")
            put("title", title)
            put("updatedBy", deviceId)
            put("lastSyncAt", System.currentTimeMillis())
        })
    }

    /**
     * Called by the host when the active VOD stream changes. Writes the new
     * stream together with the current playback position and state.
     */
    fun broadcastStreamChange(
        streamUrl: String,
        title: String = "",
        vodId: String = "",
        vodMode: String = "",
        posterUrl: String = "",
        episodeId: String = "",
        seriesTitle: String = "",
        seasonNumber: Int = -1,
        episodeNumber: Int = -1
    ) {
        val room = currentRoomId ?: return
        lastKnownStreamUrl = streamUrl
        // A missing or throwing provider seeds position 0 and playing = true. These go out in the
        // same patch as the stream fields.
        val currentPos = try { positionMsProvider?.invoke() ?: 0L } catch (_: Throwable) { 0L }
        val currentPlaying = try { isPlayingProvider?.invoke() ?: true } catch (_: Throwable) { true }
        firebase.patchAsync("rooms/$room", JSONObject().apply {
            put("streamUrl", streamUrl)
            put("contentType", "vod")
            put("title", title)
            put("vodId", vodId)
            put("vodMode", vodMode)
            put("episodeId", episodeId)
            put("seriesTitle", seriesTitle)
            // The stored keys are seasonNum and episodeNum, which loadActiveRooms and
            // parseRoomToSyncState read back. -1 means no series context.
            put("seasonNum", seasonNumber)
            put("episodeNum", episodeNumber)
            put("posterUrl", posterUrl)
            // This fixed marker string is what joiners log as hostBuildCode in handleRoomUpdate.
            put("hostBuildCode", "v11.1.8-wpsync")
            // Playback seed travels in the same patch as the new stream.
            put("positionMs", currentPos)
            put("isPlaying", currentPlaying)
            put("updatedBy", deviceId)
            put("lastSyncAt", System.currentTimeMillis())
        })
    }

    /** Host-only: sets whether the room is listed publicly. */
    fun setPublic(isPublic: Boolean) {
        // loadActiveRooms lists only rooms whose isPublic is true or missing, so clearing it hides
        // this room from the list.
        val room = currentRoomId ?: return
        if (currentRole != Role.HOST) return
        currentIsPublic = isPublic
        firebase.patchAsync("rooms/$room", JSONObject().apply {
            put("isPublic", isPublic)
            put("updatedBy", deviceId)
            put("lastSyncAt", System.currentTimeMillis())
        })
    }

    /** Leave the current WP session, stop all background work and emit
     *  [Event.SessionEnded]. */
    fun leave(context: Context? = null) {
        // With no room this returns at once, so a second call, or a call from startSession when
        // idle, does nothing.
        val roomId = currentRoomId ?: return
        Log.i(TAG, "Leaving room $roomId as $currentRole")

        // Log the app frames of the caller stack so unexpected leave()
        // callers show up in logs.
        val stack = Throwable("trace").stackTrace
            .filter { it.className.startsWith("com.obrivio.tv") }
            .take(8)
            .joinToString(" ← ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
        Log.i(TAG, "WP_LEAVE_TRACE callerStack=$stack")

        // Jobs are cancelled before the state they read is reset. Loops also stop on their own
        // once currentRoomId changes.
        sseJob?.cancel()
        syncJob?.cancel()
        watchdogJob?.cancel()
        heartbeatJob?.cancel()
        joinerPollJob?.cancel()
        chatReconcileJob?.cancel()
        sseJob = null
        syncJob = null
        watchdogJob = null
        heartbeatJob = null
        joinerPollJob = null
        chatReconcileJob = null
        seenChatMsgIds.clear()
        lastHostSyncAtMs = 0L
        hostBroadcastSuspended = false

        // wasHost and the room id must be captured before the role and room fields are reset
        // below. deviceId is not cleared, so the launched cleanup still finds this device's
        // participant key.
        val wasHost = currentRole == Role.HOST
        scope.launch { notifyLeft(wasHost, roomId) }

        currentRole = Role.NONE
        currentRoomId = null
        participantCount = 0
        lastKnownPositionMs = -1L
        lastKnownIsPlaying = null
        lastKnownChannelId = ""
        lastKnownStreamUrl = ""
        // Provider lambdas are dropped here. Because startSession calls leave before setting up
        // the new session, they must be installed after host or join.
        positionMsProvider = null
        isPlayingProvider = null
        isBufferingProvider = null
        // Reset the rate limiter so a fresh session's first corrective
        // seek is not suppressed.
        lastCorrectiveSeekAtMs = 0L
        streamUrlProvider = null
        channelIdProvider = null
        vodIdProvider = null
        vodModeProvider = null
        vodEpisodeIdProvider = null
        pendingTuneChannelId = ""
        pendingTuneCategoryId = ""
        synchronized(chatBufferLock) { chatBuffer.clear() }
        // This is also emitted when startSession tears down a previous session, so SessionEnded
        // can come just before the next SessionStarted.
        _events.tryEmit(Event.SessionEnded(wasHost))
    }

    // ═════════════════════════════════════════════════════════════════════
    //  INTERNAL — session lifecycle
    // ═════════════════════════════════════════════════════════════════════

    @Volatile private var lastStaleSweepAtMs: Long = 0L
    /**
     * 15 minutes (900,000 ms). This one value sets both how often a sweep may run and how old a
     * room's lastSyncAt must be before the sweep deletes it.
     */
    private val STALE_SWEEP_INTERVAL_MS = 15L * 60 * 1000

    /**
     * The current room and rooms without a lastSyncAt are never deleted. Example: a room last
     * synced 20 minutes ago is deleted, and any delete failure is ignored.
     */
    private suspend fun sweepStaleRooms(now: Long) {
        val rooms = try { firebase.get("rooms") } catch (_: Throwable) { null } ?: return
        for (id in rooms.keys()) {
            if (id == currentRoomId) continue
            val lastSyncAt = rooms.optJSONObject(id)?.optLong("lastSyncAt", 0L) ?: 0L
            if (lastSyncAt > 0L && now - lastSyncAt > STALE_SWEEP_INTERVAL_MS) {
                runCatching { firebase.delete("rooms/$id") }
            }
        }
    }

    /**
     * A room is listed only if it is public and its lastSyncAt is at most 120 s old. A room with
     * no lastSyncAt (0) is always too old. participantCount is the participants node size, floored
     * at 1.
     */
    private suspend fun loadActiveRooms(): List<ActiveRoom> {
        val rooms = try { firebase.get("rooms") } catch (_: Throwable) { null } ?: return emptyList()
        val now = System.currentTimeMillis()
        val result = mutableListOf<ActiveRoom>()
        for (id in rooms.keys()) {
            val room = rooms.optJSONObject(id) ?: continue
            if (!room.optBoolean("isPublic", true)) continue
            if (now - room.optLong("lastSyncAt", 0L) > HOST_PRESENCE_STALENESS_MS) continue
            result.add(
                ActiveRoom(
                    roomId = id,
                    hostName = room.optString("hostName"),
                    title = room.optString("title"),
                    participantCount = (room.optJSONObject("participants")?.length() ?: 0).coerceAtLeast(1),
                    contentType = room.optString("contentType"),
                    posterUrl = room.optString("posterUrl"),
                    seriesTitle = room.optString("seriesTitle"),
                    seasonNumber = room.optInt("seasonNum", -1),
                    episodeNumber = room.optInt("episodeNum", -1)
                )
            )
        }
        return result
    }

    /**
     * A host deletes the whole room, which joiners see as a null patch and confirm via
     * confirmRoomGone. A joiner removes only its own participant node.
     */
    private suspend fun notifyLeft(wasHost: Boolean, roomId: String) {
        try {
            if (wasHost) {
                firebase.delete("rooms/$roomId")
            } else {
                firebase.delete("rooms/$roomId/participants/$deviceId")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Leave cleanup failed for room $roomId", t)
        }
    }

    /** Tears down any prior session before starting a new one. */
    private fun startSession(
        context: Context,
        roomId: String,
        role: Role,
        contentType: String,
        streamUrl: String,
        channelId: String,
        categoryId: String,
        title: String,
        vodId: String = "",
        vodMode: String = "",
        positionMs: Long = 0L,
        isPublic: Boolean = true,
        posterUrl: String = ""
    ) {
        // The old session is torn down first so its loops and cached fields cannot mix with the
        // new room.
        leave()

        deviceId = DeviceIdentity.getDeviceId(context)
        displayName = getDisplayName(context)
        currentRole = role
        currentRoomId = roomId
        currentIsPublic = isPublic
        lastKnownPositionMs = -1L
        lastKnownIsPlaying = null

        // The reconcile loop starts before runSession, but its first read waits 12 s. By then a
        // joiner's backfill has marked history as seen.
        seenChatMsgIds.clear()
        startChatReconcileLoop(roomId)

        Log.i(TAG, "Starting $role session in room $roomId " +
            "(contentType=$contentType vodId=$vodId vodMode=$vodMode pos=$positionMs)")
        scope.launch {
            runSession(
                roomId, role,
                contentType, streamUrl, channelId, categoryId,
                vodId, vodMode, posterUrl, isPublic,
                title, positionMs
            )
        }
    }

    private suspend fun runSession(
        roomId: String,
        role: Role,
        contentType: String,
        streamUrl: String,
        channelId: String,
        categoryId: String,
        vodId: String,
        vodMode: String,
        posterUrl: String,
        isPublic: Boolean,
        title: String,
        positionMs: Long
    ) {
        try {
            val initialState: WpMessages.SyncState?
            if (role == Role.HOST) {
                // The host rewrites the room's core fields and always starts with isPlaying =
                // true. Fields not listed, such as messages or participants left from earlier, are
                // not touched by this patch.
                firebase.patchAsync("rooms/$roomId", JSONObject().apply {
                    put("hostDeviceId", deviceId)
                    put("hostName", displayName)
                    put("contentType", contentType)
                    put("streamUrl", streamUrl)
                    put("channelId", channelId)
                    put("categoryId", categoryId)
                    put("title", title)
                    put("vodId", vodId)
                    put("vodMode", vodMode)
                    put("posterUrl", posterUrl)
                    put("isPublic", isPublic)
                    put("positionMs", positionMs)
                    put("isPlaying", true)
                    put("updatedBy", deviceId)
                    put("lastSyncAt", System.currentTimeMillis())
                })
                lastKnownStreamUrl = streamUrl
                lastKnownChannelId = channelId
                lastKnownContentType = contentType
                initialState = null
            } else {
                // If the room is missing, the joiner leaves at once. Subscribers then see
                // SessionEnded without ever seeing SessionStarted.
                val room = firebase.get("rooms/$roomId")
                if (room == null) {
                    Log.w(TAG, "Room $roomId not found")
                    leave()
                    return
                }
                initialState = parseRoomToSyncState(room)
                backfillChatHistory(roomId, room)
            }
            // A leave or a newer startSession during the awaits above changes currentRoomId, and
            // returning here stops a stale session from starting loops.
            if (currentRoomId != roomId) return

            firebase.patchAsync("rooms/$roomId/participants/$deviceId", JSONObject().apply {
                put("name", displayName)
                put("lastSeen", System.currentTimeMillis())
            })
            // The listener starts for both roles. The host then runs the sync and chat-prune
            // loops, and a joiner runs its heartbeat, room poll and host-presence watchdog.
            startSseListener(roomId)
            if (role == Role.HOST) {
                startSyncLoop(roomId)
                startHostChatPruneLoop(roomId)
            } else {
                startJoinerHeartbeat(roomId)
                startJoinerRoomPoll(roomId)
                startHostPresenceWatchdog()
            }
            // The participant write above is asynchronous and may not be counted yet.
            // SessionStarted floors the count at 1.
            refreshParticipants()
            _events.tryEmit(Event.SessionStarted(roomId, role, participantCount.coerceAtLeast(1), initialState))
        } catch (t: Throwable) {
            Log.w(TAG, "Session start failed for room $roomId", t)
            // Only the session that failed is torn down. A newer session that already replaced
            // currentRoomId is left running.
            if (currentRoomId == roomId) leave()
        }
    }

    /** Joiner-side: watches the host's sync stamps and reports
     *  reconnecting / reconnected / disconnected. */
    internal fun startHostPresenceWatchdog() {
        // The watchdog runs only while this device is a joiner. It does nothing until a first host
        // stamp arrives (lastHostSyncAtMs > 0). Example: last host stamp at T; Reconnecting fires
        // on the first 4 s check after T + 120 s.
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (currentRole == Role.JOINER) {
                delay(RECONNECT_POLL_INTERVAL_MS)
                val last = lastHostSyncAtMs
                if (last <= 0L || System.currentTimeMillis() - last < HOST_PRESENCE_STALENESS_MS) continue
                _events.tryEmit(Event.Reconnecting)
                val deadline = System.currentTimeMillis() + RECONNECT_TOTAL_WINDOW_MS
                var recovered = false
                while (System.currentTimeMillis() < deadline) {
                    delay(RECONNECT_POLL_INTERVAL_MS)
                    // Recovery means another device stamped lastSyncAt within the last 120 s.
                    // handleRoomUpdate refreshes lastHostSyncAtMs from each such patch.
                    if (System.currentTimeMillis() - lastHostSyncAtMs < HOST_PRESENCE_STALENESS_MS) {
                        recovered = true
                        break
                    }
                }
                if (recovered) {
                    _events.tryEmit(Event.Reconnected)
                } else {
                    _events.tryEmit(Event.Disconnected)
                    // leave cancels watchdogJob, which is this coroutine. The return stops the
                    // loop straight away.
                    leave()
                    return@launch
                }
            }
        }
    }

    /** Loads the most recent stored chat messages into the local buffer
     *  and emits them, skipping our own. */
    internal suspend fun backfillChatHistory(roomId: String, currentState: JSONObject?) {
        // Messages embedded in the joiner's room snapshot are used if present. Otherwise they are
        // fetched separately, and a failed fetch ends the backfill silently.
        val messages = currentState?.optJSONObject("messages")
            ?: runCatching { firebase.get("rooms/$roomId/messages") }.getOrNull()
            ?: return
        val entries = mutableListOf<Pair<String, JSONObject>>()
        for (key in messages.keys()) {
            val m = messages.optJSONObject(key) ?: continue
            entries.add(key to m)
        }
        if (entries.isEmpty()) return
        // Messages are sorted by their own timestamp, missing counting as 0, and only the newest
        // 100 are replayed. Example: 130 stored messages means the 30 oldest are skipped.
        entries.sortBy { it.second.optLong("timestamp", 0L) }
        val recent = entries.takeLast(FIREBASE_CHAT_MAX)
        for ((msgId, m) in recent) {
            // Each replayed id is marked seen, this device's own messages included. The reconcile
            // loop and live updates then do not show them again.
            markChatSeen(msgId)
            val senderId = m.optString("senderId", "")
            if (senderId == deviceId) continue
            val senderName = m.optString("senderName", "Someone")
            val text = m.optString("text", "")
            val type = m.optString("type", "text")
            val gifUrl = m.optString("gifUrl").takeIf { it.isNotBlank() }
            val gifPreview = m.optString("gifPreview").takeIf { it.isNotBlank() }
            // Backfilled entries keep the message's original timestamp. recordChat instead stamps
            // entries with the current time.
            val timestamp = m.optLong("timestamp", System.currentTimeMillis())
            synchronized(chatBufferLock) {
                chatBuffer.addLast(
                    ChatEntry(
                        senderName,
                        text.ifBlank { gifUrl ?: "" },
                        type == "reaction" || type == "gif",
                        false,
                        timestamp,
                        type,
                        gifPreview
                    )
                )
                while (chatBuffer.size > CHAT_BUFFER_SIZE) chatBuffer.removeFirst()
            }
            // The buffer stores the GIF URL as text when text is blank, but the event carries the
            // raw text and the GIF URLs separately. "ADMIN" as senderId marks an admin message.
            _events.tryEmit(Event.ChatMessageReceived(senderName, text, senderId == "ADMIN", type, gifUrl, gifPreview))
        }
        Log.i(TAG, "Backfilled ${recent.size} chat message(s) for joiner")
    }

    /** Periodically re-reads stored chat and emits any message not yet shown. */
    private fun startChatReconcileLoop(roomId: String) {
        // Every 12 s, all stored messages are re-read and any whose id markChatSeen has not
        // recorded is emitted. Messages sent from this device were marked seen at send time, so
        // they are skipped.
        chatReconcileJob?.cancel()
        chatReconcileJob = scope.launch(Dispatchers.IO) {
            while (currentRoomId == roomId) {
                delay(CHAT_RECONCILE_INTERVAL_MS)
                val messages = try { firebase.get("rooms/$roomId/messages") } catch (_: Throwable) { null } ?: continue
                for (msgId in messages.keys()) {
                    val m = messages.optJSONObject(msgId) ?: continue
                    if (markChatSeen(msgId)) emitRemoteChatMessage(m)
                }
            }
        }
    }

    /**
     * This device's messages and entries with neither text nor a GIF URL produce nothing.
     * isReaction covers both reactions and GIFs.
     */
    internal fun emitRemoteChatMessage(m: JSONObject) {
        val senderId = m.optString("senderId", "")
        if (senderId == deviceId) return
        val senderName = m.optString("senderName", "Someone")
        val text = m.optString("text", "")
        val type = m.optString("type", "text")
        val gifUrl = m.optString("gifUrl").takeIf { it.isNotBlank() }
        val gifPreview = m.optString("gifPreview").takeIf { it.isNotBlank() }
        if (text.isBlank() && gifUrl == null) return
        val displayText = text.ifBlank { gifUrl ?: "" }
        val isReaction = type == "reaction" || type == "gif"
        recordChat(senderName, displayText, isReaction, false, type, gifPreview)
        _events.tryEmit(Event.ChatMessageReceived(senderName, text, senderId == "ADMIN", type, gifUrl, gifPreview))
    }

    /** Host-side: keeps at most [FIREBASE_CHAT_MAX] stored chat messages. */
    internal fun startHostChatPruneLoop(roomId: String) {
        // The prune loop runs only while this device hosts this room. Each pass waits 12 s before
        // reading the stored messages.
        chatPruneJob?.cancel()
        chatPruneJob = scope.launch {
            while (currentRoomId == roomId && currentRole == Role.HOST) {
                delay(CHAT_RECONCILE_INTERVAL_MS)
                val messages = try { firebase.get("rooms/$roomId/messages") } catch (_: Throwable) { null } ?: continue
                // Ids are sorted as strings. For msg_<millis>_<4 digits> ids with same-length
                // timestamps this is send order, so with 130 messages the 30 lowest ids are
                // deleted.
                val ids = messages.keys().asSequence().toList().sorted()
                if (ids.size <= FIREBASE_CHAT_MAX) continue
                for (id in ids.take(ids.size - FIREBASE_CHAT_MAX)) {
                    runCatching { firebase.delete("rooms/$roomId/messages/$id") }
                }
            }
        }
    }

    /**
     * The runSseListener coroutine is tracked in sseJob so a restart or leave can cancel it.
     */
    internal fun startSseListener(roomId: String) {
        sseJob?.cancel()
        sseJob = scope.launch(Dispatchers.IO) {
            runSseListener(roomId)
        }
    }

    /**
     * A joiner writes its heartbeat at once and then every 15 s. The host evicts participants
     * silent for over 60 s, so about four missed beats remove a joiner.
     */
    internal fun startJoinerHeartbeat(roomId: String) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (currentRoomId == roomId) {
                firebase.patchAsync("rooms/$roomId/participants/$deviceId", JSONObject().apply {
                    put("name", displayName)
                    put("lastSeen", System.currentTimeMillis())
                })
                delay(PARTICIPANT_HEARTBEAT_MS)
            }
        }
    }

    /**
     * The full room is fetched every 30 s and passed with path "/". handleRoomUpdate treats it as
     * a whole-room patch, so the chat branch is skipped but participants trigger a count refresh.
     */
    internal fun startJoinerRoomPoll(roomId: String) {
        joinerPollJob?.cancel()
        joinerPollJob = scope.launch {
            while (currentRoomId == roomId) {
                delay(JOINER_POLL_INTERVAL_MS)
                val room = try { firebase.get("rooms/$roomId") } catch (_: Throwable) { null } ?: continue
                handleRoomUpdate(room, "/")
            }
        }
    }

    /** Removes participants (other than us) whose heartbeat is older than
     *  [PARTICIPANT_STALENESS_MS] and updates the participant count. */
    internal suspend fun pruneStaleParticipants(roomId: String) {
        // Participants with no lastSeen and this device itself are never evicted. Example: 4
        // participants, 2 silent for over 60 s, gives 2 deletes and a count of 2, floored at 1.
        val participants = runCatching { firebase.get("rooms/$roomId/participants") }.getOrNull() ?: return
        val now = System.currentTimeMillis()
        val stale = mutableListOf<String>()
        for (id in participants.keys()) {
            if (id == deviceId) continue
            val lastSeen = participants.optJSONObject(id)?.optLong("lastSeen", 0L) ?: 0L
            if (lastSeen > 0L && now - lastSeen > PARTICIPANT_STALENESS_MS) stale.add(id)
        }
        // The count is recomputed only when something was pruned. Otherwise refreshParticipants
        // owns it.
        if (stale.isEmpty()) return
        for (id in stale) {
            runCatching { firebase.delete("rooms/$roomId/participants/$id") }
        }
        val count = (participants.length() - stale.size).coerceAtLeast(1)
        if (count != participantCount) {
            participantCount = count
            _events.tryEmit(Event.ParticipantCountChanged(count))
        }
        Log.i(TAG, "Pruned ${stale.size} stale participant(s) from room $roomId")
    }

    /**
     * The count is the participants node size, floored at 1. An event is emitted only when the
     * value changes.
     */
    private suspend fun refreshParticipants() {
        val roomId = currentRoomId ?: return
        val participants = try { firebase.get("rooms/$roomId/participants") } catch (_: Throwable) { null } ?: return
        val count = participants.length().coerceAtLeast(1)
        if (count != participantCount) {
            participantCount = count
            _events.tryEmit(Event.ParticipantCountChanged(count))
        }
    }

    /** Host-side: periodically writes playback state and its own heartbeat. */
    internal fun startSyncLoop(roomId: String) {
        // Each pass broadcasts playback only if both providers are installed and return without
        // throwing. It then writes the host heartbeat, prunes silent joiners and waits 15 s.
        syncJob?.cancel()
        syncJob = scope.launch {
            while (currentRoomId == roomId && currentRole == Role.HOST) {
                lastLoopBodyMs = System.currentTimeMillis()
                val pos = try { positionMsProvider?.invoke() } catch (_: Throwable) { null }
                val playing = try { isPlayingProvider?.invoke() } catch (_: Throwable) { null }
                if (pos != null && playing != null) {
                    broadcastSync(pos, playing)
                }
                firebase.patchAsync("rooms/$roomId/participants/$deviceId", JSONObject().apply {
                    put("name", displayName)
                    put("lastSeen", System.currentTimeMillis())
                })
                // The prune runs inline, so a slow participants read lengthens the pass beyond 15
                // s.
                pruneStaleParticipants(roomId)
                delay(PARTICIPANT_HEARTBEAT_MS)
            }
        }
    }

    /**
     * The id is marked seen before it is written, so the echo that comes back is dropped by
     * handleRoomUpdate and the reconcile loop. The local event carries isLocal = true and isAdmin
     * = false.
     */
    fun sendChatMessage(text: String, isReaction: Boolean = false) {
        val room = currentRoomId ?: return
        val type = if (isReaction) "reaction" else "text"
        val msg = JSONObject().apply {
            put("senderId", deviceId)
            put("senderName", displayName)
            put("text", text)
            put("timestamp", System.currentTimeMillis())
            put("type", type)
        }
        val msgId = generateMsgId()
        markChatSeen(msgId)
        firebase.patchAsync("rooms/$room/messages/$msgId", msg)
        recordChat(displayName, text, isReaction, isLocal = true)
        _events.tryEmit(Event.ChatMessageReceived(displayName, text, false, type, isLocal = true))
    }

    /**
     * Without a URL nothing is sent. A blank preview falls back to the full URL, and the title
     * travels as the message text.
     */
    fun sendGifMessage(fullUrl: String, previewUrl: String, title: String = "") {
        val room = currentRoomId ?: return
        if (fullUrl.isBlank()) return
        val preview = previewUrl.ifBlank { fullUrl }
        val msg = JSONObject().apply {
            put("senderId", deviceId)
            put("senderName", displayName)
            put("text", title)
            put("gifUrl", fullUrl)
            put("gifPreview", preview)
            put("timestamp", System.currentTimeMillis())
            put("type", "gif")
        }
        val msgId = generateMsgId()
        markChatSeen(msgId)
        firebase.patchAsync("rooms/$room/messages/$msgId", msg)
        recordChat(displayName, fullUrl, isReaction = true, isLocal = true, type = "gif", gifPreviewUrl = preview)
        _events.tryEmit(Event.ChatMessageReceived(displayName, title, false, "gif", fullUrl, preview, true))
    }

    /** Returns true the first time a msgId is seen; the seen-set is capped
     *  at [SEEN_CHAT_CAP] entries, oldest evicted first. */
    internal fun markChatSeen(msgId: String): Boolean {
        // Returns false for blank or already seen ids. Example: adding the 401st id evicts the
        // first-inserted one, and that id would then count as new if seen again.
        if (msgId.isBlank()) return false
        synchronized(seenChatMsgIds) {
            if (!seenChatMsgIds.add(msgId)) return false
            while (seenChatMsgIds.size > SEEN_CHAT_CAP) {
                val iterator = seenChatMsgIds.iterator()
                if (!iterator.hasNext()) break
                iterator.next()
                iterator.remove()
            }
            return true
        }
    }

    /**
     * Entries get the current time, not the message's own timestamp. The buffer is trimmed back to
     * 50 under the same lock.
     */
    internal fun recordChat(
        senderName: String,
        text: String,
        isReaction: Boolean,
        isLocal: Boolean,
        type: String = "text",
        gifPreviewUrl: String? = null
    ) {
        synchronized(chatBufferLock) {
            chatBuffer.addLast(
                ChatEntry(senderName, text, isReaction, isLocal, System.currentTimeMillis(), type, gifPreviewUrl)
            )
            while (chatBuffer.size > CHAT_BUFFER_SIZE) chatBuffer.removeFirst()
        }
    }

    fun recentMessages(): List<ChatEntry> = synchronized(chatBufferLock) { chatBuffer.toList() }

    /**
     * The return inside runCatching exits this function with null when the room is missing. Read
     * or parse failures also yield null.
     */
    suspend fun fetchCurrentRoomState(roomId: String): WpMessages.SyncState? = runCatching {
        val room = firebase.get("rooms/$roomId") ?: return null
        parseRoomToSyncState(room)
    }.getOrNull()

    /** Builds a SyncState from the cached room fields, or null outside a session. */
    fun lastSyncStateSnapshot(): WpMessages.SyncState? {
        // Example: no cached content type and a channel id "42" gives "live". An unknown position
        // (-1) becomes 0, and an unknown play state becomes true.
        if (currentRole == Role.NONE) return null
        val contentType = lastKnownContentType.takeIf { it.isNotBlank() }
            ?: if (lastKnownChannelId.isNotBlank()) "live" else "vod"
        return WpMessages.SyncState(
            url = lastKnownStreamUrl,
            positionMs = lastKnownPositionMs.coerceAtLeast(0L),
            isPlaying = lastKnownIsPlaying ?: true,
            contentType = contentType,
            vodId = lastKnownVodId,
            vodMode = lastKnownVodMode,
            title = lastKnownTitle,
            channelId = lastKnownChannelId,
            syncedAtMs = lastKnownSyncedAtMs,
            episodeId = lastKnownEpisodeId,
            seriesTitle = lastKnownSeriesTitle,
            seasonNumber = lastKnownSeasonNumber,
            episodeNumber = lastKnownEpisodeNumber
        )
    }

    /**
     * Ids embed the current millis plus a random number from 1000 to 9999. handleRoomUpdate
     * accepts only chat ids with the msg_ prefix, and the host prune loop sorts by this layout.
     */
    private fun generateMsgId(): String =
        "msg_${System.currentTimeMillis()}_${(1000..9999).random()}"

    /**
     * Handle a Firebase room update. Parses the diff and emits the
     * corresponding [Event]s so controllers can react.
     */
    internal fun handleRoomUpdate(data: JSONObject?, path: String) {
        // Joiners log each non-chat patch, shortening long values, to trace what the host wrote.
        if (!path.contains("messages") && data != null && currentRole == Role.JOINER) {
            val keys = data.keys().asSequence().toList()
            val su = data.optString("streamUrl").take(80)
            val title = data.optString("title").take(40)
            val hd = data.optString("hostDeviceId")
            val ub = data.optString("updatedBy").take(12)
            val hostBc = data.optString("hostBuildCode").take(20)
            Log.i(TAG, "ROOM_PATCH path='$path' keys=$keys streamUrl='$su' title='$title' " +
                "hostDeviceId='$hd' updatedBy='$ub' hostBuildCode='$hostBc'")
        }
        // Chat entry: dedupe by msgId and drop our own echoes.
        if (path.contains("messages") && data != null) {
            // The message id is the last path segment. A patch for the whole messages node, or an
            // id without the msg_ prefix, is dropped here.
            val msgId = path.substringAfterLast('/').takeIf { it.startsWith("msg_") }
            if (msgId == null || !markChatSeen(msgId)) {
                return
            }
            val senderName = data.optString("senderName", "Someone")
            val text = data.optString("text", "")
            val type = data.optString("type", "text")
            val isAdmin = data.optString("senderId") == "ADMIN"
            val senderId = data.optString("senderId", "")
            val gifUrlRaw = data.optString("gifUrl").takeIf { it.isNotBlank() }
            val gifPreviewRaw = data.optString("gifPreview").takeIf { it.isNotBlank() }
            // This device's messages are dropped only after markChatSeen has recorded their id.
            if (senderId == deviceId) return
            if (text.isBlank() && gifUrlRaw == null) return
            val displayText = text.ifBlank { gifUrlRaw ?: "" }
            val isReaction = type == "reaction" || type == "gif"
            recordChat(
                senderName = senderName,
                text = displayText,
                isReaction = isReaction,
                isLocal = false,
                type = type,
                gifPreviewUrl = gifPreviewRaw
            )
            _events.tryEmit(Event.ChatMessageReceived(
                senderName = senderName,
                text = text,
                isAdmin = isAdmin,
                type = type,
                gifUrl = gifUrlRaw,
                gifPreviewUrl = gifPreviewRaw
            ))
            return
        }

        // A null patch means the room node was removed; a joiner confirms
        // before ending the session.
        if (data == null) {
            // Only a joiner reacts to a null patch. With a room still set it waits for
            // confirmRoomGone, otherwise it reports Disconnected at once.
            if (currentRole == Role.JOINER) {
                val roomId = currentRoomId
                if (roomId == null) {
                    scope.launch { _events.emit(Event.Disconnected) }
                } else {
                    Log.i(TAG, "ROOM_GONE_SSE entering 5s confirmation window")
                    scope.launch { confirmRoomGone(roomId) }
                }
            }
            return
        }

        val updatedBy = data.optString("updatedBy")
        val lastSyncAt = data.optLong("lastSyncAt", 0L)
        // Any patch from another device that carries lastSyncAt refreshes the watchdog stamp,
        // including writes from another joiner's broadcast calls.
        if (lastSyncAt > 0L && updatedBy != deviceId) lastHostSyncAtMs = lastSyncAt
        // Our own writes echoed back carry nothing new.
        if (updatedBy == deviceId) return

        // A present but blank hostDeviceId starts a 15 s wait for the host to return, and the rest
        // of the patch is ignored.
        if (currentRole == Role.JOINER && data.has("hostDeviceId") && data.optString("hostDeviceId").isBlank()) {
            Log.i(TAG, "HOST_DEVICEID_CLEARED entering 15s grace window (off-site host content-switch bounce?)")
            scope.launch { awaitHostReturn() }
            return
        }

        // Changes to participants, in the patch or its path, refresh the count asynchronously.
        if (data.has("participants")) {
            scope.launch { refreshParticipants() }
        } else if (path.contains("participants")) {
            scope.launch { refreshParticipants() }
        }
        // Liveness is read from this patch alone. A patch without contentType counts as not live.
        val isLive = data.optString("contentType") == "live"

        // positionMs is meaningless for live rooms; only VOD joiners track it.
        if (currentRole == Role.JOINER && !isLive && data.has("positionMs")) {
            // While playing, the host's position is extrapolated by the time since its write.
            // Example: 60,000 ms written at T and received at T + 800 gives 60,800 ms, assuming
            // the two clocks agree.
            var pos = data.optLong("positionMs", lastKnownPositionMs)
            val hostWriteAt = data.optLong("lastSyncAt", System.currentTimeMillis())
            val playing = data.optBoolean("isPlaying", false)
            if (playing) {
                val elapsedSinceWrite = System.currentTimeMillis() - hostWriteAt
                pos += elapsedSinceWrite
            }
            lastKnownSyncedAtMs = hostWriteAt
            lastKnownPositionMs = pos
            val localPos: Long? = try { positionMsProvider?.invoke() } catch (_: Throwable) { null }
            // A local position that is missing or not above 0 counts as unknown. Drift then
            // becomes Long.MAX_VALUE and always exceeds the threshold.
            val posKnown = (localPos ?: 0L) > 0L
            val drift = if (localPos != null && localPos > 0L) {
                Math.abs(pos - localPos)
            } else Long.MAX_VALUE

            // Seek when drift exceeds the threshold and either our position
            // is unknown, or we are not buffering and the last corrective
            // seek was more than 7 s ago.
            val nowMs = System.currentTimeMillis()
            val sinceLastSeek = nowMs - lastCorrectiveSeekAtMs
            val buffering = try { isBufferingProvider?.invoke() } catch (_: Throwable) { false } ?: false

            // Example: 5 s drift with a known position, not buffering and the last seek 10 s ago
            // triggers a seek. The same drift 3 s after a seek does not. An unknown local position
            // seeks regardless.
            val allowCorrectiveSeek = drift > SEEK_THRESHOLD_MS &&
                (!posKnown || (!buffering && sinceLastSeek > 7_000L))

            if (allowCorrectiveSeek) {
                lastCorrectiveSeekAtMs = nowMs
                _events.tryEmit(Event.SeekTo(pos))
            }
        }
        // Apply the host's play/pause transitions (VOD joiners only).
        if (currentRole == Role.JOINER && !isLive && data.has("isPlaying")) {
            // Play or Pause is emitted only on a change from the cached state. A missing cache
            // counts as paused only for the default value here.
            val newPlayingState = data.optBoolean("isPlaying", lastKnownIsPlaying ?: false)
            if (lastKnownIsPlaying != newPlayingState) {
                lastKnownIsPlaying = newPlayingState
                _events.tryEmit(if (newPlayingState) Event.Play else Event.Pause)
            }
        }

        // Channel change: joiner tunes to the host's new channel.
        if (data.has("channelId")) {
            // Both roles cache a new non-blank channel, but only a joiner emits TuneChannel. The
            // category defaults to an empty string.
            val newChannelId = data.optString("channelId").takeIf { it.isNotBlank() }
            if (newChannelId != null && newChannelId != lastKnownChannelId) {
                lastKnownChannelId = newChannelId
                if (currentRole == Role.JOINER) {
                    val categoryId = data.optString("categoryId", "")
                    _events.tryEmit(Event.TuneChannel(newChannelId, categoryId))
                }
            }
        }

        // A resyncId not seen before starts a resync cycle.
        if (data.has("resyncId")) {
            // The id is recorded even when the countdown has already ended. A late or repeated
            // patch with that id therefore never fires a Resync later.
            val rid = data.optString("resyncId").trim()
            if (rid.isNotBlank() && rid != lastSeenResyncId) {
                lastSeenResyncId = rid
                val resumeAt = data.optLong("resyncResumeAtMs", 0L)
                val countdownEnd = data.optLong("resyncCountdownEnd", 0L)
                val isPlaying = data.optBoolean("resyncIsPlaying", true)
                if (countdownEnd > System.currentTimeMillis()) {
                    _events.tryEmit(Event.Resync(rid, resumeAt, countdownEnd, isPlaying))
                }
            }
        }

        // Host answers a new joinerReadyAt with a fresh resync at its
        // current position.
        if (currentRole == Role.HOST && data.has("joinerReadyAt")) {
            // Only a larger joinerReadyAt is answered. The resync uses the host's current
            // position, floored at 0, and is still subject to the 3.5 s debounce.
            val readyAt = data.optLong("joinerReadyAt", 0L)
            if (readyAt > lastSeenJoinerReadyAt) {
                lastSeenJoinerReadyAt = readyAt
                val pos = try { positionMsProvider?.invoke() ?: 0L } catch (_: Throwable) { 0L }
                val playing = try { isPlayingProvider?.invoke() ?: true } catch (_: Throwable) { true }
                broadcastResync(resumeAtMs = pos.coerceAtLeast(0L), isPlaying = playing)
            }
        }

        // Stream change — joiner parses the new state and emits
        // Event.StreamChanged so the controller switches its player.
        if (data.has("streamUrl")) {
            // A joiner gets StreamChanged for a new non-blank URL, parsed from this patch. Fields
            // missing from a partial patch take parseRoomToSyncState's defaults.
            val streamUrl = data.optString("streamUrl").takeIf { it.isNotBlank() }
            if (streamUrl != null && streamUrl != lastKnownStreamUrl) {
                lastKnownStreamUrl = streamUrl
                if (currentRole == Role.JOINER) {
                    parseRoomToSyncState(data)?.let { state ->
                        _events.tryEmit(Event.StreamChanged(state))
                    }
                }
            }
        }

        // Cache metadata fields for [lastSyncStateSnapshot].
        if (data.has("vodId")) lastKnownVodId = data.optString("vodId")
        // Each field is overwritten whenever the patch carries it, even with a blank value.
        if (data.has("vodMode")) lastKnownVodMode = data.optString("vodMode")
        if (data.has("title")) lastKnownTitle = data.optString("title")
        if (data.has("contentType")) lastKnownContentType = data.optString("contentType")
        if (data.has("episodeId")) lastKnownEpisodeId = data.optString("episodeId")
        if (data.has("seriesTitle")) lastKnownSeriesTitle = data.optString("seriesTitle")
        if (data.has("seasonNum")) lastKnownSeasonNumber = data.optInt("seasonNum", -1)
        if (data.has("episodeNum")) lastKnownEpisodeNumber = data.optInt("episodeNum", -1)
    }

    private suspend fun confirmRoomGone(roomId: String) {
        // The room is re-read after 5 s. The session ends only if this room is still current and
        // the read succeeds with no room, so a failed read keeps the session.
        delay(5_000L)
        if (currentRoomId != roomId) return
        val room = try { firebase.get("rooms/$roomId") } catch (_: Throwable) { return }
        if (room == null && currentRoomId == roomId) {
            Log.i(TAG, "ROOM_GONE confirmed for room $roomId")
            leave()
        }
    }

    private suspend fun awaitHostReturn() {
        // The room id is captured before the 15 s wait. Leaving requires the same room still
        // current and the room missing or its hostDeviceId still blank. Several blank patches each
        // start their own wait.
        val roomId = currentRoomId ?: return
        delay(15_000L)
        val room = try { firebase.get("rooms/$roomId") } catch (_: Throwable) { return }
        if (currentRoomId == roomId && room?.optString("hostDeviceId").isNullOrBlank()) {
            Log.i(TAG, "HOST_DEVICEID still cleared after grace window; leaving room $roomId")
            leave()
        }
    }

    /** Build a SyncState from a Firebase room snapshot. */
    internal fun parseRoomToSyncState(room: JSONObject): WpMessages.SyncState? = try {
        // contentType: explicit "live" stays live, any other explicit value
        // is vod; when missing, infer vod from "/movie/" or "/series/" in
        // the stream URL, else fall back to the last known type, else live.
        val rawCt = room.optString("contentType", "")
        // Example: contentType missing and a stream URL containing "/series/" gives "vod". With no
        // hints and nothing cached, the result is "live".
        val ctInferred = when {
            rawCt == "live" -> "live"
            rawCt.isNotBlank() -> "vod"
            room.optString("streamUrl").contains("/movie/") -> "vod"
            room.optString("streamUrl").contains("/series/") -> "vod"
            lastKnownContentType.isNotBlank() -> lastKnownContentType
            else -> "live"
        }

        // Missing fields default to blank strings, 0 or -1. isPlaying defaults to false here,
        // unlike lastSyncStateSnapshot, and any exception gives null.
        WpMessages.SyncState(
            url = room.optString("streamUrl"),
            positionMs = room.optLong("positionMs", 0L),
            isPlaying = room.optBoolean("isPlaying", false),
            contentType = ctInferred,
            vodId = room.optString("vodId"),
            vodMode = room.optString("vodMode"),
            title = room.optString("title"),
            channelId = room.optString("channelId"),
            posterUrl = room.optString("posterUrl"),
            syncedAtMs = room.optLong("lastSyncAt", 0L),
            episodeId = room.optString("episodeId"),
            seriesTitle = room.optString("seriesTitle"),
            seasonNumber = room.optInt("seasonNum", -1),
            episodeNumber = room.optInt("episodeNum", -1)
        )
    } catch (t: Throwable) {
        null
    }

    // ═════════════════════════════════════════════════════════════════════
    //  DATA CLASSES
    // ═════════════════════════════════════════════════════════════════════

    data class ChatEntry(
        val senderName: String,
        val text: String,
        val isReaction: Boolean,
        val isLocal: Boolean,
        val timestampMs: Long,
        val type: String = "text",
        val gifPreviewUrl: String? = null
    )

    /**
     * loadActiveRooms builds these for public rooms synced within 120 s. participantCount is at
     * least 1, and season and episode numbers are -1 without series context.
     */
    data class ActiveRoom(
        val roomId: String,
        val hostName: String,
        val title: String,
        val participantCount: Int,
        val contentType: String = "",
        val posterUrl: String = "",
        // Series context when the host is watching an episode.
        val seriesTitle: String = "",
        val seasonNumber: Int = -1,
        val episodeNumber: Int = -1
    )
}
