package com.obrivio.tv.watchparty

import android.util.Log

import com.obrivio.tv.watchparty.RemoteWatchPartyManager.Event

import kotlinx.coroutines.delay

internal suspend fun RemoteWatchPartyManager.confirmRoomGone(roomId: String) {
        // Upper bound on the confirmation: 5 s total covers 10 polls
        // at 500 ms cadence.
        val deadlineMs = System.currentTimeMillis() + 5_000L
        while (System.currentTimeMillis() < deadlineMs) {
            delay(500)
            // A failed read counts as a missing room, and polling continues.
            val room = runCatching { firebase.get("rooms/" + roomId) }.getOrNull()
            if (room != null) {
                Log.i("RemoteWatchParty", "ROOM_GONE_SSE confirmation_recovered — room is back, ignoring")
                lastKnownStreamUrl = "" // Force reload
                // Feed the recovered state back through the normal
                // handler so any drift gets surfaced.
                runCatching { handleRoomUpdate(room, "/") }
                // Returns even if the handler threw, so Disconnected is not emitted.
                return
            }
        }
        // Reached only when every read in the 5 s window was null or failed.
        Log.w("RemoteWatchParty", "ROOM_GONE_SSE confirmation_expired — firing Disconnected")
        _events.emit(Event.Disconnected)
    }
