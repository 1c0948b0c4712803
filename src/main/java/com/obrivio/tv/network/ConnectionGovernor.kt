package com.obrivio.tv.network

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Per-host connection governor — keeps the app to a bounded number of concurrent
 * connections against any single host.
 *
 *  - Every request holds one of [MAX_CONCURRENT] slots per host while it runs.
 *  - Non-stream (API) requests are additionally spaced out so their opens don't
 *    stampede the host, with a small random jitter between them.
 *  - Stream requests skip the pacing but are still concurrency-capped per host.
 *
 * Acquire a [Permit] before each request and release it when the call's
 * response/body is closed (use try/finally or wrap in `.use {}`).
 */
object ConnectionGovernor {

    private const val TAG = "ConnGovernor"

    /** Max concurrent connections per host. */
    private const val MAX_CONCURRENT = 4

    /** Min spacing between API connection opens (ms) + jitter. */
    private const val API_MIN_SPACING_MS = 150L
    private const val JITTER_MS = 40L

    /** Upper bound on how long we'll hold a queued open, and on acquiring a permit. */
    private const val MAX_RATE_WAIT_MS = 4_000L
    private const val SLOT_WAIT_MS = 8_000L

    private val gates = ConcurrentHashMap<String, Gate>()

    private class Gate {
        // Four permits per host; fairness hands freed slots to waiters in arrival order, so an
        // early caller is not starved by later ones.
        val slots = Semaphore(MAX_CONCURRENT, true) // fair = FIFO
        @Volatile var nextOpenAt: Long = 0L
        @Volatile var lastPaceLogMs: Long = 0L
    }

    /**
     * A null semaphore marks an uncapped permit; the flag makes repeated release calls return at
     * most one slot.
     */
    class Permit internal constructor(private val slots: Semaphore?) {
        private val released = AtomicBoolean(false)

        fun release() {
            // Only release a slot we actually hold.
            if (slots != null && released.compareAndSet(false, true)) slots.release()
        }
    }

    /**
     * Block (briefly) until we may open another connection to [host], then
     * hold a concurrency slot until [Permit.release].
     *
     *  - Pacing is skipped when [isStream] is true.
     *  - The concurrency cap applies to every request.
     *
     * If no slot is free within [SLOT_WAIT_MS] we return an uncapped permit
     * rather than block the request forever.
     */
    fun enter(host: String, isStream: Boolean): Permit {
        val gate = gates.getOrPut(host) { Gate() }

        if (!isStream) {
            // Reserve an open slot atomically, then wait it out OUTSIDE the lock
            // so other threads can reserve their own (spaced) slot.
            val waitMs: Long
            synchronized(gate) {
                val now = System.currentTimeMillis()
                // Example with 160 ms spacing and calls at t=1000 and t=1010: the first waits 0
                // and moves nextOpenAt to 1160, the second waits 150 and moves it to at least
                // 1310.
                val open = maxOf(now, gate.nextOpenAt)
                waitMs = (open - now).coerceAtMost(MAX_RATE_WAIT_MS)
                // Jitter is nanoTime modulo 41, giving roughly 150–190 ms between API opens.
                val spacing = API_MIN_SPACING_MS + (System.nanoTime() % (JITTER_MS + 1))
                // Never push the reservation more than MAX_RATE_WAIT_MS ahead.
                gate.nextOpenAt = minOf(open, now + MAX_RATE_WAIT_MS) + spacing
            }
            if (waitMs > 0) {
                maybeLogPacing(gate, host, waitMs)
                sleepUpTo(waitMs)
            }
        }

        // The slot is taken after the pacing sleep, so a paced caller holds no slot while it
        // waits.
        val got = try {
            gate.slots.tryAcquire(SLOT_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // Restore the interrupt flag for the caller; the request then proceeds uncapped.
            Thread.currentThread().interrupt()
            false
        }
        if (!got) {
            Log.w(TAG, "$host: no free slot in ${SLOT_WAIT_MS}ms — proceeding uncapped")
            return Permit(null)
        }
        return Permit(gate.slots)
    }

    private fun sleepUpTo(ms: Long) {
        try { Thread.sleep(ms) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }

    private fun maybeLogPacing(gate: Gate, host: String, waitMs: Long) {
        // Rate-limit this INFO line to at most one per host every 5 seconds.
        val now = System.currentTimeMillis()
        if (now - gate.lastPaceLogMs > 5_000L) {
            gate.lastPaceLogMs = now
            Log.i(TAG, "$host: pacing API opens (~${waitMs}ms) to stay a polite client")
        }
    }
}
