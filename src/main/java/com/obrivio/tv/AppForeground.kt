package com.obrivio.tv

/**
 * Process-level foreground flag with the time of its last change.
 */
object AppForeground {
    @Volatile
    var isForeground: Boolean = false
        private set

    @Volatile
    var lastChangeMs: Long = 0L
        private set

    fun set(foreground: Boolean) {
        // Same-state calls return early, so lastChangeMs keeps the time of the real transition.
        if (isForeground == foreground) return
        isForeground = foreground
        lastChangeMs = System.currentTimeMillis()
    }

    /** Elapsed milliseconds in the current state, or 0 if no transition recorded yet. */
    fun millisInCurrentState(): Long {
        // Before any transition, returns 0 instead of time since the epoch.
        val since = lastChangeMs.takeIf { it > 0L } ?: return 0L
        return System.currentTimeMillis() - since
    }
}
