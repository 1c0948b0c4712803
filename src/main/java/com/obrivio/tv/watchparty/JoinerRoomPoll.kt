package com.obrivio.tv.watchparty

import android.util.Log
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.Event
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.Role
import com.obrivio.tv.watchparty.RemoteWatchPartyManager._events
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.currentRole
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.firebase
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.handleRoomUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Backup room-gone detector (`JOINER_POLL`).
 *
 * Polls `/rooms/{roomId}` every 30 s while this device is JOINER. If the
 * read returns null or fails, confirms with a second poll 2 s later to
 * filter transient blips, then emits [Event.Disconnected] and exits.
 * Exits as well when the role is no longer JOINER.
 */
internal suspend fun CoroutineScope.joinerRoomPoll(roomId: String) {
    while (isActive) {
        delay(30_000)
        // Checked after the sleep, so a role change is seen up to 30 s late. It exits without
        // emitting Disconnected.
        if (currentRole != Role.JOINER) return
        // A thrown read and an absent room both become null, so a lasting network failure ends the
        // session like a deletion.
        val room = runCatching { firebase.get("rooms/$roomId") }.getOrNull()
        if (room != null) {
            // Good poll — refresh local snapshot.
            runCatching { handleRoomUpdate(room, "/") }
                .onFailure { Log.w("RemoteWatchParty", "JOINER_POLL handleRoomUpdate threw", it) }
            continue
        }
        // Null read — could be a real deletion OR a transient blip.
        // Confirm with one more poll 2 s later before declaring disconnect.
        Log.i("RemoteWatchParty", "JOINER_POLL room missing — confirming with second poll")
        delay(2_000)
        val confirm = runCatching { firebase.get("rooms/$roomId") }.getOrNull()
        if (confirm == null) {
            Log.w("RemoteWatchParty", "JOINER_POLL room confirmed missing — firing Disconnected")
            // emit suspends until the event is accepted, unlike tryEmit in the watchdog.
            _events.emit(Event.Disconnected)
            return
        }
        // Confirmation came back — transient blip. Refresh and keep polling.
        Log.i("RemoteWatchParty", "JOINER_POLL room recovered on confirmation — transient blip, ignoring")
        // Failures here are swallowed without the log written on the first path.
        runCatching { handleRoomUpdate(confirm, "/") }
    }
}
