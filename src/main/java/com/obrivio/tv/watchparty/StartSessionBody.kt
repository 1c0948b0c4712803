/*
 * Starts a watch-party session for this device as host or joiner by writing to the room at
 * `rooms/$roomId` through `RemoteWatchPartyManager.firebase`. The device first registers itself as
 * a participant, and a host also writes the room's content and playback fields. The room is then
 * read back, parsed into a sync snapshot and copied into the manager's shared `lastKnown*` fields
 * before `SessionStarted` is emitted. A joiner of a VOD room with no provider credentials is
 * rolled back instead. After the SSE listener starts, joiners run the watchdog, heartbeat and
 * poll, while the host broadcasts its play state and starts the sync and chat-prune loops.
 */
package com.obrivio.tv.watchparty

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.watchparty.transport.WpMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Body of [RemoteWatchPartyManager.startSession].
 */
internal suspend fun CoroutineScope.startSessionBody(
    roomId: String,
    role: RemoteWatchPartyManager.Role,
    context: Context,
    contentType: String,
    streamUrl: String,
    channelId: String,
    categoryId: String,
    vodId: String,
    vodMode: String,
    posterUrl: String,
    isPublic: Boolean,
    title: String,
    positionMs: Long,
) {
    // Add self to participants
    val meParticipant = JSONObject().apply {
        put("displayName", RemoteWatchPartyManager.displayName)
        // `joinedAt` and `lastSeen` come from two separate clock reads, so they can differ by a
        // millisecond.
        put("joinedAt", System.currentTimeMillis())
        put("lastSeen", System.currentTimeMillis())
    }
    RemoteWatchPartyManager.firebase.put(
        "rooms/$roomId/participants/${RemoteWatchPartyManager.deviceId}", meParticipant
    )

    // If host, write the room node.
    if (role == RemoteWatchPartyManager.Role.HOST) {
        // The host publishes the room as paused at `positionMs`. The real play state is broadcast
        // only at the end of this function, after the SSE listener is running.
        val patch = JSONObject().apply {
            put("hostDeviceId", RemoteWatchPartyManager.deviceId)
            put("hostDisplayName", RemoteWatchPartyManager.displayName)
            put("contentType", contentType)
            put("streamUrl", streamUrl)
            put("channelId", channelId)
            put("categoryId", categoryId)
            put("vodId", vodId)
            put("vodMode", vodMode)
            put("posterUrl", posterUrl)
            put("isPublic", isPublic)
            put("title", title)
            put("positionMs", positionMs)
            put("isPlaying", false)
            put("updatedBy", RemoteWatchPartyManager.deviceId)
            put("lastSyncAt", System.currentTimeMillis())
        }
        // Uses patch rather than put, so the participant entry written above stays in the room
        // node.
        RemoteWatchPartyManager.firebase.patch("rooms/$roomId", patch)
    }

    // Re-fetch the room.
    val room = RemoteWatchPartyManager.firebase.get("rooms/$roomId")
    // `snap` is null when the GET returns nothing, and every later `snap` use then falls back or
    // is skipped.
    val snap = room?.let { RemoteWatchPartyManager.parseRoomToSyncState(it) }

    // A joiner of a VOD session without provider creds aborts: clear the
    // participant entry, set the role to NONE and emit Disconnected.
    if (role == RemoteWatchPartyManager.Role.JOINER &&
        (snap?.contentType ?: room?.optString("contentType", "")) == "vod") {
        val prefs = AppPreferences.get(context)
        val hasCreds = prefs.baseUrl.isNotBlank() &&
            prefs.username.isNotBlank() &&
            prefs.password.isNotBlank()
        if (!hasCreds) {
            Log.w("RemoteWatchParty", "Joiner aborting VOD session — no provider creds")
            withContext(Dispatchers.Main) {
                showCredentialsRequiredToast(context)
            }
            // A failed delete is swallowed, so the local role and room are still cleared and
            // `Disconnected` is still emitted.
            runCatching {
                RemoteWatchPartyManager.firebase.delete(
                    "rooms/$roomId/participants/${RemoteWatchPartyManager.deviceId}"
                )
            }
            RemoteWatchPartyManager.currentRole = RemoteWatchPartyManager.Role.NONE
            RemoteWatchPartyManager.currentRoomId = null
            RemoteWatchPartyManager._events.emit(RemoteWatchPartyManager.Event.Disconnected)
            return
        }
    }

    // Compute participant count.
    val participants = (room?.optJSONObject("participants"))?.length() ?: 1
    RemoteWatchPartyManager.participantCount = participants

    if (snap != null) {
        RemoteWatchPartyManager.lastKnownStreamUrl = snap.url
        // A negative stored position is clamped to 0.
        RemoteWatchPartyManager.lastKnownPositionMs = snap.positionMs.coerceAtLeast(0L)
        RemoteWatchPartyManager.lastKnownIsPlaying = snap.isPlaying
        RemoteWatchPartyManager.lastKnownChannelId = snap.channelId
        RemoteWatchPartyManager.lastKnownSyncedAtMs = snap.syncedAtMs
        RemoteWatchPartyManager.lastKnownVodId = snap.vodId
        RemoteWatchPartyManager.lastKnownVodMode = snap.vodMode
        RemoteWatchPartyManager.lastKnownTitle = snap.title
        RemoteWatchPartyManager.lastKnownContentType = snap.contentType
        RemoteWatchPartyManager.lastKnownEpisodeId = snap.episodeId
        RemoteWatchPartyManager.lastKnownSeriesTitle = snap.seriesTitle
        RemoteWatchPartyManager.lastKnownSeasonNumber = snap.seasonNumber
        RemoteWatchPartyManager.lastKnownEpisodeNumber = snap.episodeNumber
    }

    RemoteWatchPartyManager._events.emit(
        RemoteWatchPartyManager.Event.SessionStarted(roomId, role, participants, snap)
    )

    RemoteWatchPartyManager.startSseListener(roomId)

    // Joiners: listen via SSE and also run a GET-poll loop.
    if (role != RemoteWatchPartyManager.Role.HOST) {
        // Anchor the host-liveness watchdog from the room's `lastSyncAt`
        // stamp; fall back to `now` only if the field is missing.
        val initialSyncAt = room?.optLong("lastSyncAt", 0L) ?: 0L
        RemoteWatchPartyManager.lastHostSyncAtMs =
            if (initialSyncAt > 0L) initialSyncAt else System.currentTimeMillis()
        // The room fetched above is passed in, so chat history is backfilled from the same
        // snapshot as the sync state.
        RemoteWatchPartyManager.backfillChatHistory(roomId, room)
        RemoteWatchPartyManager.startHostPresenceWatchdog()
        RemoteWatchPartyManager.startJoinerHeartbeat(roomId)
        RemoteWatchPartyManager.startJoinerRoomPoll(roomId)
        return
    }

    // Broadcast initial play state, then start sync.
    delay(300)
    // A null result from `playing()` is broadcast as paused.
    val isPlaying = withContext(Dispatchers.Main) { playing() } ?: false
    RemoteWatchPartyManager.broadcastPlayPause(isPlaying)
    // The sync loop starts only after the initial play/pause broadcast.
    RemoteWatchPartyManager.startSyncLoop(roomId)
    // Host prunes the room's chat messages.
    RemoteWatchPartyManager.startHostChatPruneLoop(roomId)
}
