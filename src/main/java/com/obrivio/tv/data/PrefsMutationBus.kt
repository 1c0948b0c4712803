/*
 * Fans PrefMutationEvent values out to subscribed callbacks. The listeners sit in a copy-on-write
 * set, so a listener that subscribes or unsubscribes during delivery does not disturb the loop
 * already running.
 */
package com.obrivio.tv.data

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

object PrefsMutationBus {

    private val listeners = CopyOnWriteArraySet<(PrefMutationEvent) -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun subscribe(listener: (PrefMutationEvent) -> Unit) {
        listeners.add(listener)
    }

    fun unsubscribe(listener: (PrefMutationEvent) -> Unit) {
        listeners.remove(listener)
    }

    /** Safe to call from any thread; listeners are always invoked on the main thread. */
    fun emit(event: PrefMutationEvent) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event)
        } else {
            mainHandler.post { deliver(event) }
        }
    }

    private fun deliver(event: PrefMutationEvent) {
        // Each listener runs inside runCatching, so one that throws stops neither the others nor
        // the caller of emit.
        listeners.forEach { runCatching { it(event) } }
    }
}
