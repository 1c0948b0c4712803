package com.obrivio.tv.watchparty

import android.util.Log
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * SSE (Server-Sent Events) listener. Holds a stream on the room node of
 * Firebase RTDB and handles `put` / `patch` events by routing through
 * [RemoteWatchPartyManager.handleRoomUpdate].
 *
 * Reconnection: when `firebase.streamBlocking` returns or throws, the outer
 * loop reconnects after a delay. A clean close resets the backoff; an error
 * keeps it, and the backoff doubles after every wait up to 30 s.
 */
internal suspend fun CoroutineScope.runSseListener(roomId: String) {
    // Waits run 1, 2, 4, 8, 16, then 30 s while errors continue; after a clean close the next wait
    // is 1 s.
    var backoffMs = 1_000L  // exponential-ish backoff, capped at 30 s
    while (isActive) {
        var error: Exception? = null
        Log.d("RemoteWatchParty", "SSE connecting to room ${roomId}")
        try {
            RemoteWatchPartyManager.firebase.streamBlocking(
                "rooms/$roomId",
                { handleSseEvent(it) }
            )
        } catch (e: CancellationException) {
            // The catch of Exception below would otherwise swallow cancellation and keep the loop
            // reconnecting.
            throw e  // never swallow coroutine cancellation
        } catch (e: Exception) {
            error = e
        }
        if (error == null) backoffMs = 1_000L  // clean close — reset backoff
        else Log.w("RemoteWatchParty", "SSE error — reconnecting in ${backoffMs}ms", error)
        // If cancelled while streaming, exit without the reconnect delay.
        if (!isActive) break
        Log.w("RemoteWatchParty", "SSE disconnected — reconnecting in ${backoffMs}ms")
        delay(backoffMs)
        backoffMs = minOf(backoffMs * 2, 30_000L)
    }
}

private fun CoroutineScope.handleSseEvent(event: FirebaseRtdbTransport.SseEvent) {
    // Events delivered after cancellation are dropped; types other than put and patch are ignored.
    if (!isActive) return
    when (event.type) {
        "put", "patch" -> RemoteWatchPartyManager.handleRoomUpdate(event.data, event.path)
    }
}
