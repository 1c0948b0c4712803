package com.obrivio.tv.watchparty

import android.util.Log
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.Event
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.Role
import com.obrivio.tv.watchparty.RemoteWatchPartyManager._events
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.currentRole
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.currentRoomId
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.firebase
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.lastHostSyncAtMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Joiner-side loop that checks every 15 s whether the host's `lastSyncAt`
 * timestamp has not advanced in >= 120 s. Exits when this device is no
 * longer a joiner or the scope is no longer active.
 *
 * Host-restart tolerance window: After the stale check fires,
 * [Event.Reconnecting] is emitted immediately so the UI can surface
 * "Reconnecting to host…" without dismissing the player. For 30 seconds
 * the watchdog continues to poll the room node every 4 s; if `lastSyncAt`
 * advances during that window it emits [Event.Reconnected] and
 * resumes the normal 15 s probe loop. Only if the window expires without
 * recovery does it emit [Event.Disconnected] and exit.
 */
internal suspend fun CoroutineScope.hostPresenceWatchdog() {
    // Two-phase loop:
    //   1. Poll every 15 s and look for a stale `lastSyncAt` (>=120 s).
    //   2. On stale: emit Reconnecting, then poll the room every 4 s for a
    //      30 s grace window. Recovery = `lastSyncAt` advances. Success →
    //      Reconnected, drop back to phase 1. Failure → Disconnected, exit.
    while (isActive && currentRole == Role.JOINER) {
        // Sleeps first, so the first check comes 15 s after start.
        delay(15_000)
        val ageMs = System.currentTimeMillis() - lastHostSyncAtMs
        if (ageMs < 120_000L) continue

        Log.w("RemoteWatchParty", "Host presence stale (${ageMs}ms) — entering reconnect window")
        _events.tryEmit(Event.Reconnecting)
        // Reconnecting has already been emitted, so with no room the UI gets Reconnecting and then
        // Disconnected back to back.
        val preRoomId = currentRoomId ?: run {
            _events.tryEmit(Event.Disconnected)
            return
        }

        var recovered = false
        // The deadline is checked before each 4 s sleep, so the last poll can land at about 32 s.
        // That gives polls at 4, 8, … 32.
        val deadline = System.currentTimeMillis() + 30_000L
        // If the role changes, the loop ends with recovered false and takes the Disconnected path.
        while (isActive && currentRole == Role.JOINER && System.currentTimeMillis() < deadline) {
            delay(4_000L)
            val room = runCatching { firebase.get("rooms/$preRoomId") }.getOrNull()
            val newLastSyncAt = room?.optLong("lastSyncAt", 0L) ?: 0L
            // A missing or unreadable room yields 0, which never exceeds the stored timestamp, so
            // failed reads count as no recovery. Storing the new value resets the phase-1 age;
            // otherwise the next check would find it stale again.
            if (newLastSyncAt > lastHostSyncAtMs) {
                lastHostSyncAtMs = newLastSyncAt
                recovered = true
                break
            }
        }

        if (recovered) {
            Log.i("RemoteWatchParty", "Host presence recovered — resuming session")
            _events.tryEmit(Event.Reconnected)
            continue   // back to the normal 15 s probe loop
        } else {
            Log.w("RemoteWatchParty", "Reconnect window expired — firing Disconnected")
            _events.tryEmit(Event.Disconnected)
            return
        }
    }
}
