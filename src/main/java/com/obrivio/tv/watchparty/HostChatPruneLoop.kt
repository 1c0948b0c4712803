package com.obrivio.tv.watchparty

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Host-only background loop that periodically prunes old chat messages from Firebase.
 *
 * Every minute, the loop fetches all messages from `rooms/{roomId}/messages`
 * and, if the count exceeds 100, deletes the oldest entries beyond that
 * threshold. A failed delete does not stop the remaining ones.
 */
internal suspend fun CoroutineScope.hostChatPruneLoop(roomId: String) {
    // Role is checked before the delay, so losing host during the wait still allows one more
    // prune.
    while (isActive && RemoteWatchPartyManager.currentRole == RemoteWatchPartyManager.Role.HOST) {
        delay(60_000L)
        try {
            val messages = RemoteWatchPartyManager.firebase.get("rooms/$roomId/messages") ?: continue
            val keys = messages.keys().asSequence().toList()
            if (keys.size <= 100) continue

            val sorted = keys.mapNotNull { key ->
                messages.optJSONObject(key)?.let { key to it.optLong("timestamp", 0L) }
            }.sortedBy { it.second }

            // Counts object entries only, so it may be zero or less even above 100 keys; 105 keys
            // with 103 objects gives 3.
            val excess = sorted.size - 100
            if (excess <= 0) continue

            // Missing timestamps sort as 0, so those entries are deleted first.
            sorted.take(excess).map { it.first }.forEach { key ->
                runCatching { RemoteWatchPartyManager.firebase.delete("rooms/$roomId/messages/$key") }
            }
            Log.i("RemoteWatchParty", "Pruned $excess old chat message(s) from Firebase")
        } catch (_: Throwable) {}
    }
}
