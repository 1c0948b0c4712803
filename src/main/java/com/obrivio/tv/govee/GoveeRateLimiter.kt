package com.obrivio.tv.govee

/**
 * Basic in-memory rate limit guard.
 */
class GoveeRateLimiter {
    private var lastSentAt: Long = 0L

    // Allows at most one send per 350 ms
    @Synchronized
    fun canSendNow(): Boolean {
        val now = System.currentTimeMillis()
        // The first call always passes. If the clock moves backward, calls are refused until it
        // catches up.
        val ok = (now - lastSentAt) >= 350L
        if (ok) lastSentAt = now
        return ok
    }
}
