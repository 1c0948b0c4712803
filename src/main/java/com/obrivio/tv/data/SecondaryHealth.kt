package com.obrivio.tv.data

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Lightweight in-memory health tracker for secondary hosts.
 *
 * State is per-process. Every host is healthy at startup. After two
 * consecutive failures the host is considered "down"; a single success
 * resets the counter back to healthy.
 */
object SecondaryHealth {
    private class State {
        @Volatile var consecutiveFails: Int = 0
        @Volatile var lastFailMs: Long = 0L
        @Volatile var lastOkMs: Long = 0L
    }

    private val byHost = ConcurrentHashMap<String, State>()

    private const val DOWN_THRESHOLD = 2

    private fun stateFor(host: String): State {
        // Lowercased with Locale.ROOT so case variants of a host share one State.
        val k = host.lowercase(Locale.ROOT)
        return byHost[k]
            ?: State().let { byHost.putIfAbsent(k, it) ?: it }
    }

    fun recordSuccess(host: String) {
        if (host.isBlank()) return
        val s = stateFor(host)
        s.consecutiveFails = 0
        s.lastOkMs = System.currentTimeMillis()
    }

    fun recordFailure(host: String) {
        if (host.isBlank()) return
        val s = stateFor(host)
        synchronized(s) { s.consecutiveFails = s.consecutiveFails + 1 }
        s.lastFailMs = System.currentTimeMillis()
    }

    fun isDown(host: String): Boolean {
        // Reads without creating an entry; a host never recorded counts as healthy.
        val s = byHost[host.lowercase(Locale.ROOT)] ?: return false
        // For example, fail, fail gives down; fail, success, fail gives not down.
        return s.consecutiveFails >= DOWN_THRESHOLD
    }
}
