/*
 * Keeps the latest RemoteState in a process-wide singleton and pushes each publish, including null
 * from clear, to registered callbacks; version() rises on every publish so pollers can detect
 * changes.
 */
package com.obrivio.tv.remote

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

object RemoteStateBus {
    @Volatile
    private var current: RemoteState? = null
    private val versionCounter = AtomicLong(0)
    private val listeners = CopyOnWriteArrayList<(RemoteState?) -> Unit>()

    fun publish(state: RemoteState?) {
        current = state
        versionCounter.incrementAndGet()
        // Runs listeners on the publishing thread; runCatching swallows a listener's exception so
        // the rest still run.
        listeners.forEach { runCatching { it(state) } }
    }

    fun get(): RemoteState? = current
    fun version(): Long = versionCounter.get()

    fun subscribe(listener: (RemoteState?) -> Unit) {
        if (!listeners.contains(listener)) listeners.add(listener)
        runCatching { listener(current) }
    }

    fun unsubscribe(listener: (RemoteState?) -> Unit) {
        listeners.remove(listener)
    }

    fun clear() {
        publish(null)
    }
}
