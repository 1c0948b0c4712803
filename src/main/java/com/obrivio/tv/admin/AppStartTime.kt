package com.obrivio.tv.admin

/**
 * Records the process start time so the device can report its uptime.
 * Initialized once when the object is first loaded.
 */
object AppStartTime {
    /**
     * Set on first access of this object, not necessarily at process start.
     */
    val startedAt: Long = System.currentTimeMillis()

    fun uptimeSeconds(): Long = (System.currentTimeMillis() - startedAt) / 1000L
}
