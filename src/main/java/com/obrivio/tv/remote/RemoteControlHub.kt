/*
 * Routes bus commands to at most one active screen. install subscribes once, and bind chooses the
 * target. The target is held weakly so a discarded screen can still be collected.
 */
package com.obrivio.tv.remote

import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

object RemoteControlHub {
    private const val TAG = "RemoteControlHub"

    private val started = AtomicBoolean(false)
    private var activeRef: WeakReference<RemoteControllable> = WeakReference(null)

    fun install() {
        // getAndSet makes repeat calls no-ops, so only one forwarding subscription exists.
        if (started.getAndSet(true)) return
        RemoteCommandBus.subscribe { cmd ->
            val target = activeRef.get()
            // A missing target or a thrown exception counts as unhandled.
            val handled = runCatching { target?.onRemoteCommand(cmd) == true }.getOrDefault(false)
            Log.d(TAG, "cmd=$cmd handled=$handled target=${target?.javaClass?.simpleName}")
        }
    }

    fun bind(active: RemoteControllable) {
        activeRef = WeakReference(active)
    }

    fun unbind(active: RemoteControllable) {
        // Only the currently bound instance can clear the target, so a late unbind from an old
        // screen leaves a newer one bound.
        if (activeRef.get() === active) activeRef = WeakReference(null)
    }
}
