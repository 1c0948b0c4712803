/*
 * Process-wide broadcast point. Commands published here go to every registered listener in
 * registration order. Lambdas are wrapped so they can be registered and later removed.
 */
package com.obrivio.tv.remote

import java.util.concurrent.CopyOnWriteArrayList

object RemoteCommandBus {

    fun interface Listener {
        fun onCommand(cmd: RemoteCommand)
    }

    /**
     * Copy-on-write lets publish iterate while listeners are added or removed from inside a
     * callback.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    private class Subscription(val lambda: (RemoteCommand) -> Unit) : Listener {
        override fun onCommand(cmd: RemoteCommand) = lambda(cmd)
    }

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun subscribe(listener: (RemoteCommand) -> Unit) {
        addListener(Subscription(listener))
    }

    fun unsubscribe(listener: (RemoteCommand) -> Unit) {
        // Matches with ==, so the caller must pass the same function object. Every wrapper holding
        // it is removed.
        listeners.removeAll { (it as? Subscription)?.lambda == listener }
    }

    fun publish(cmd: RemoteCommand) {
        // A throwing listener is skipped so the rest still receive the command.
        listeners.forEach { runCatching { it.onCommand(cmd) } }
    }

    fun clear() {
        listeners.clear()
    }
}
