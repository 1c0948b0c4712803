package com.obrivio.tv.watchparty

import android.util.Log

import com.obrivio.tv.watchparty.RemoteWatchPartyManager.Event

import kotlinx.coroutines.delay

internal suspend fun RemoteWatchPartyManager.watchHostDeviceGrace() {
        // Read once so every poll targets the same room even if currentRoomId changes.
        val roomId = currentRoomId
        if (roomId == null) {
            _events.emit(Event.Disconnected)
            return
        }
        // Give the room up to 15 seconds of polling to show
        // hostDeviceId again, at ~500ms cadence.
        val deadline = System.currentTimeMillis() + 15_000L
        val pollIntervalMs = 500L
        while (System.currentTimeMillis() < deadline) {
            delay(pollIntervalMs)
            val room = runCatching { firebase.get("rooms/" + roomId) }.getOrNull()
            // A failed read, missing room or blank id all count as no host.
            val hostDeviceId = room?.optString("hostDeviceId").orEmpty()
            if (hostDeviceId.isNotBlank()) {
                Log.i("RemoteWatchParty", "HOST_DEVICEID_RECOVERED within grace — treating as content-switch bounce, no toast")
                lastKnownStreamUrl = "" // Force the StreamChanged emit below
                // Feed this state through as a StreamChanged event
                // when it carries a stream URL.
                if (room != null) {
                    // Unparseable state ends the grace with neither StreamChanged nor
                    // Disconnected, and lastKnownStreamUrl stays blank.
                    val state = parseRoomToSyncState(room) ?: return
                    if (state.url.isNotBlank()) {
                        lastKnownStreamUrl = state.url
                        // The result is ignored, so a full buffer can drop this event.
                        _events.tryEmit(Event.StreamChanged(state))
                    }
                }
                return
            }
        }
        // Grace expired without hostDeviceId — proceed with Disconnected event.
        Log.w("RemoteWatchParty", "HOST_DEVICEID_GRACE_EXPIRED firing Disconnected")
        _events.emit(Event.Disconnected)
    }
