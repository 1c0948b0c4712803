package com.obrivio.tv.watchparty

import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Leaves a Watch Party room: non-host participants are removed directly,
 * hosts first abdicate (clear hostDeviceId), then the room node is deleted
 * a moment later. Failures are swallowed — the rooms/ tree auto-prunes on
 * stale `lastSyncAt`.
 */
internal object LeaveRoomTask {
    /**
     * Setting lastSyncAt to 0 puts the room below the three-minute listing cutoff at once, so it
     * drops from listings even if the delete below fails.
     */
    suspend fun execute(wasHost: Boolean, roomId: String) {
        if (wasHost) {
            try {
                RemoteWatchPartyManager.firebase.patch(
                    "rooms/$roomId",
                    JSONObject()
                        .put("hostDeviceId", "")
                        .put("lastSyncAt", 0L)
                )
            } catch (e: Throwable) { /* best-effort */
            }
            // Gives the abdication patch a moment to land before the node is removed.
            delay(500)
            try {
                RemoteWatchPartyManager.firebase.delete("rooms/$roomId")
            } catch (e: Throwable) { /* auto-cleanup */
            }
        } else {
            try {
                // A non-host removes only its own participant entry and leaves the room intact.
                RemoteWatchPartyManager.firebase.delete("rooms/$roomId/participants/${RemoteWatchPartyManager.deviceId}")
            } catch (e: Throwable) { /* best effort */
            }
        }
    }
}
