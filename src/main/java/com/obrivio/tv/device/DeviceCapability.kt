package com.obrivio.tv.device

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences

/**
 * Centralized per-device capability tracking for IPTV provider/source caps.
 *
 * Architecture:
 *  1. DEVICE RAM sets a RECOMMENDED maximum (the "base cap").
 *  2. Instability strikes subtract from the base cap; the effective cap never drops below 1.
 *  3. Strikes decay: on a clean launch, one strike is removed per elapsed
 *     [DECAY_INTERVAL_MS] since the previous clean launch, so devices can self-recover.
 */
object DeviceCapability {

    private const val PREFS = "device_cap"
    private const val KEY_STRIKES = "strikes"
    private const val KEY_LAST_CLEAN_LAUNCH = "last_clean_launch_ts"
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private const val DECAY_INTERVAL_MS = 24L * 60 * 60 * 1000
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Conservative baseline recommendation based on device RAM.
     */
    fun baseMaxProviders(context: Context): Int {
        // Without the service, mem stays unfilled with totalMem 0, so the cap falls to 2.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val mem = ActivityManager.MemoryInfo()
        am?.getMemoryInfo(mem)
        val totalMB = mem.totalMem / (1024 * 1024)
        return when {
            // Thresholds in MB: below 2048 gives 2, below 4096 gives 4, otherwise 8.
            totalMB < 2048 -> 2
            totalMB < 4096 -> 4
            else -> 8
        }
    }

    /**
     * Effective cap = base cap − active instability strikes, at least 1.
     */
    fun maxProviders(context: Context): Int {
        val strikes = currentStrikes(context)
        val base = baseMaxProviders(context)
        // For example, base 4 with 5 strikes gives 1, never 0 or negative.
        return (base - strikes).coerceAtLeast(1)
    }

    fun isAtCap(context: Context, currentCount: Int): Boolean =
        currentCount >= maxProviders(context)

    fun reason(context: Context): String {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val mem = am?.let { ActivityManager.MemoryInfo().apply { it.getMemoryInfo(this) } }
        // With no ActivityManager the text shows 0 MB, and the base cap below is then 2.
        val totalMB = if (mem != null) mem.totalMem / (1024 * 1024) else 0L
        val strikes = currentStrikes(context)
        val base = baseMaxProviders(context)
        val sb = StringBuilder("Device RAM: ${totalMB} MB → recommended cap $base providers")
        if (strikes > 0) sb.append("\nStability adjustment: −$strikes (recent app instability)")
        return sb.toString()
    }

    // ── Instability strike system ────────────────────────────────────────────

    /**
     * Mark a clean launch. If at least [DECAY_INTERVAL_MS] has passed since the previous
     * clean launch, strikes decay by one per elapsed interval; the timestamp is kept while strikes wait.
     */
    fun recordCleanLaunch(context: Context) {
        val p = prefs(context)
        val now = System.currentTimeMillis()
        val lastTs = p.getLong(KEY_LAST_CLEAN_LAUNCH, 0L)
        val strikes = p.getInt(KEY_STRIKES, 0)
        // A timestamp of 0 is read as never launched, so decay waits for a second clean launch.
        if (lastTs == 0L) {
            // First-ever launch — initialize timestamp, don't decay.
            p.edit().putLong(KEY_LAST_CLEAN_LAUNCH, now).apply()
            return
        }
        val elapsed = now - lastTs
        // While strikes are pending the timestamp is kept, so frequent clean launches still
        // reach the decay interval.
        if (strikes > 0 && elapsed >= DECAY_INTERVAL_MS) {
            // Decay one strike per elapsed interval (cap at current strikes).
            val decay = (elapsed / DECAY_INTERVAL_MS).toInt().coerceAtMost(strikes)
            p.edit()
                .putInt(KEY_STRIKES, strikes - decay)
                .putLong(KEY_LAST_CLEAN_LAUNCH, now)
                .apply()
        } else if (strikes == 0) {
            // No strikes to decay — just refresh the timestamp.
            p.edit().putLong(KEY_LAST_CLEAN_LAUNCH, now).apply()
        }
    }

    /**
     * Record one instability event. Each call adds one strike.
     */
    fun addStrike(context: Context) {
        val p = prefs(context)
        val current = p.getInt(KEY_STRIKES, 0)
        // Strikes have no upper bound; maxProviders still keeps the cap at 1 or more.
        p.edit().putInt(KEY_STRIKES, current + 1).apply()
    }

    /**
     * Clear all strikes so the base caps apply as-is.
     */
    fun resetStrikes(context: Context) {
        prefs(context).edit().putInt(KEY_STRIKES, 0).apply()
    }

    private fun currentStrikes(context: Context): Int =
        prefs(context).getInt(KEY_STRIKES, 0)
}
