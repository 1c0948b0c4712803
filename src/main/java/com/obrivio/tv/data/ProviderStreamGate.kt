/*
 * Keeps per-provider state in two concurrent maps keyed by provider id: a stream counter that
 * beginStream raises, endStream lowers and isBusy reads, and a lazily created Mutex that
 * withConnection holds around each block. Blank ids bypass both maps.
 */
package com.obrivio.tv.data

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * App-wide Xtream connection gate. Tracks active streams per provider and serializes
 * provider API calls per provider.
 */
object ProviderStreamGate {
    private const val TAG = "ProviderStreamGate"

    private val streamCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val ioMutexes = ConcurrentHashMap<String, Mutex>()

    fun beginStream(providerId: String) {
        if (providerId.isBlank()) return
        val n = streamCounts.getOrPut(providerId) { AtomicInteger(0) }.incrementAndGet()
        Log.i(TAG, "beginStream $providerId (active=$n)")
    }

    fun endStream(providerId: String) {
        if (providerId.isBlank()) return
        val c = streamCounts[providerId] ?: return
        val n = c.decrementAndGet()
        // An endStream without a matching beginStream would drive the count below zero; resetting
        // it to 0 keeps isBusy correct, e.g. -1 becomes 0.
        if (n < 0) c.set(0)
        Log.i(TAG, "endStream $providerId (active=${n.coerceAtLeast(0)})")
    }

    fun isBusy(providerId: String): Boolean {
        return (streamCounts[providerId]?.get() ?: 0) > 0
    }

    suspend fun <T> withConnection(providerId: String, block: suspend () -> T): T {
        if (providerId.isBlank()) return block()
        val mutex = ioMutexes.getOrPut(providerId) { Mutex() }
        mutex.withLock {
            return block()
        }
    }
}
