package com.obrivio.tv.network

import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

/**
 * Circuit breaker for *unreachable* hosts — the complement to [ConnectionGovernor].
 *
 * This breaker tracks consecutive *connect* failures per host (connection
 * refused / host unreachable / DNS / failed-to-connect — never read-side
 * body errors, which mean the host *is* reachable). Once a host has failed
 * to connect [THRESHOLD] times in a row, [blockedForMs] reports a backoff
 * during which new connects to it should fail fast, growing exponentially up
 * to [CAP_MS]. Any successful response from the host resets it.
 *
 * Only the host that is actually down is affected — healthy hosts are
 * untouched.
 */
object HostBreaker {

    private const val TAG = "HostBreaker"

    /** Consecutive connect failures before a host's breaker opens. */
    private const val THRESHOLD = 5

    /** Initial backoff once the breaker opens; doubles per further failure. */
    private const val BASE_MS = 30_000L

    /** Cap on the breaker backoff. */
    private const val CAP_MS = 10 * 60 * 1000L

    private class BreakerState {
        var fails: Int = 0
        /** While `now < openUntil`, connects to this host fail fast. */
        @Volatile var openUntil: Long = 0L
        /** Last time we emitted the "breaker opened" line (rate-limit). */
        var lastAnnounceMs: Long = 0L
    }

    private val hosts = ConcurrentHashMap<String, BreakerState>()

    /**
     * Remaining breaker backoff for [host] in ms (0 = open for traffic).
     * Call before opening a connection; >0 means skip/fail-fast this attempt.
     */
    fun blockedForMs(host: String): Long {
        val st = hosts[host] ?: return 0L
        // Once openUntil has passed, this reads 0 rather than a negative value.
        return (st.openUntil - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    /**
     * Record a connect-level failure for [host]. Opens (or extends) the
     * breaker once the consecutive-failure threshold is reached.
     */
    fun onConnectFailure(host: String) {
        val st = hosts.getOrPut(host) { BreakerState() }
        synchronized(st) {
            st.fails += 1
            // Below the threshold only the count grows; openUntil is left unchanged.
            if (st.fails < THRESHOLD) return
            // Failures 5, 6, 7, 8, 9 give 30, 60, 120, 240, 480 s; from the 10th on the shift
            // stays at 5 (960 s), which is capped to 600 s.
            val backoff = (BASE_MS shl (st.fails - THRESHOLD).coerceAtMost(5)).coerceAtMost(CAP_MS)
            st.openUntil = System.currentTimeMillis() + backoff
            val now = System.currentTimeMillis()
            // At most one warning per host every 30 s, even while further failures keep extending
            // the backoff.
            if (now - st.lastAnnounceMs > 30_000L) {
                st.lastAnnounceMs = now
                Log.w(TAG, "$host unreachable ×${st.fails} — pausing new connections ${backoff / 1000}s")
            }
        }
    }

    /** A response (any) from [host] — it's reachable; close the breaker. */
    fun onSuccess(host: String) {
        // A host with no recorded failures has no entry, and success does not create one.
        val st = hosts[host] ?: return
        synchronized(st) {
            if (st.fails >= THRESHOLD) {
                Log.i(TAG, "$host reachable again — breaker reset")
            }
            st.fails = 0
            st.openUntil = 0L
        }
    }

    /**
     * Whether [e] is a *connect-level* failure (host/route not reachable) as
     * opposed to a read-side stall on an established connection. Only the
     * former trips the breaker.
     */
    fun isConnectFailure(e: IOException): Boolean {
        if (e is ConnectException || e is NoRouteToHostException || e is UnknownHostException) return true
        val msg = e.message.orEmpty()
        // Some connect failures surface as a plain IOException identified only by this message
        // prefix.
        if (msg.startsWith("failed to connect", ignoreCase = true)) return true
        // The connect failure may also be wrapped as a nested IOException cause.
        return (e.cause as? IOException)?.let { isConnectFailure(it) } == true
    }
}
