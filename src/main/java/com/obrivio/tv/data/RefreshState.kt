package com.obrivio.tv.data

import android.os.Handler
import android.os.Looper
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tracks "is the catalog being refreshed in the background right now?" so the
 * UI can show a soft, unobtrusive indicator. Counted (not boolean) so nested
 * passes don't fight over the flag.
 */
object RefreshState {
    /**
     * Counted rather than boolean, so overlapping passes each add one and the flag clears only
     * after the last one ends.
     */
    private val active = AtomicInteger(0)

    // `@Volatile` so background threads that flip the flag are immediately
    // visible to readers on other threads.
    @Volatile
    @get:JvmName("isRefreshingValue")
    var isRefreshing: Boolean = false
        private set

    /** The flag read as a call (`RefreshState.isRefreshing()`), as the trailer prewarm reads it. */
    fun isRefreshing(): Boolean = isRefreshing

    private val main = Handler(Looper.getMainLooper())
    private val listeners = java.util.Collections.synchronizedSet(LinkedHashSet<() -> Unit>())

    @Synchronized
    fun begin() {
        val now = active.incrementAndGet()
        // Only the 0→1 transition publishes, so nested begin() calls do not re-notify listeners.
        if (now == 1) publish(true)
    }

    @Synchronized
    fun end() {
        val now = active.decrementAndGet()
        if (now <= 0) {
            // An unmatched end() can push the count below zero. Resetting it to 0 lets the next
            // begin() reach 1 and publish true again.
            active.set(0)
            publish(false)
        }
    }

    /** Convenience: wrap a block. */
    fun <T> around(block: () -> T): T {
        begin()
        // finally keeps begin/end balanced even when block throws.
        return try { block() } finally { end() }
    }

    /** Register a callback fired on the main thread whenever state flips. */
    fun addListener(cb: () -> Unit): () -> Unit {
        listeners.add(cb)
        return { listeners.remove(cb) }
    }

    private fun publish(value: Boolean) {
        isRefreshing = value
        main.post {
            // Copying under the set's own lock lets a listener unregister itself during the loop.
            val snapshot = synchronized(listeners) { listeners.toList() }
            // runCatching stops one throwing listener from skipping the rest.
            for (cb in snapshot) runCatching { cb() }
        }
    }
}
