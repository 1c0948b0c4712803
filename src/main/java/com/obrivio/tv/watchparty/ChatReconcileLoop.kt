package com.obrivio.tv.watchparty

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Periodically reconcile the chat against the Firebase message store.
 *
 * Every CHAT_RECONCILE_INTERVAL_MS the messages at `rooms/{roomId}/messages` are re-fetched,
 * and each message whose id has not been seen yet is emitted.
 */
internal suspend fun CoroutineScope.chatReconcileLoop(roomId: String) {
    while (isActive) {
        // Waits before each fetch, so the first reconcile runs one interval after start.
        delay(RemoteWatchPartyManager.CHAT_RECONCILE_INTERVAL_MS)
        try {
            val messages = RemoteWatchPartyManager.firebase.get("rooms/$roomId/messages") ?: continue
            // Non-object entries are dropped; a missing timestamp counts as 0 and sorts first.
            val sortedMessages = messages.keys().asSequence()
                .mapNotNull { id -> messages.optJSONObject(id)?.let { id to it } }
                .sortedBy { it.second.optLong("timestamp", 0L) }

            sortedMessages.forEach { (id, message) ->
                if (!RemoteWatchPartyManager.markChatSeen(id)) return@forEach
                RemoteWatchPartyManager.emitRemoteChatMessage(message)
            }
        } catch (_: Throwable) {}
    }
}
