package com.obrivio.tv.watchparty

import com.obrivio.tv.watchparty.RemoteWatchPartyManager.deviceId
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

/**
 * Writes `participants/{deviceId}/lastSeen` to the Firebase room node every
 * 15 s while the scope is active. Write failures are ignored.
 */
internal suspend fun CoroutineScope.joinerHeartbeat(roomId: String) {
    // Only cancellation stops this loop. Unlike the other loops, it never checks the role.
    while (isActive) {
        // The first lastSeen is written 15 s after start, not at join.
        delay(15_000)
        runCatching {
            firebase.patchAsync(
                "rooms/$roomId/participants/$deviceId",
                JSONObject().put("lastSeen", System.currentTimeMillis())
            )
        }
    }
}
