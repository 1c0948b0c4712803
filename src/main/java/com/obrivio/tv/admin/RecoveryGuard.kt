package com.obrivio.tv.admin

import android.content.Context

/**
 * Crash-loop guard. Each process start is noted with its time; when [LOOP_THRESHOLD] or more
 * starts fall within [LOOP_WINDOW_MS], this boot runs in reduced (safe) mode.
 * The start times live in the SharedPreferences file `hudson_recovery_guard`.
 */
object RecoveryGuard {
    private const val PREFS = "hudson_recovery_guard"
    private const val KEY_BOOTS = "boot_times"
    private const val LOOP_WINDOW_MS = 90_000L
    private const val LOOP_THRESHOLD = 3

    @Volatile private var loops: Int = 0

    /** Notes this process start; call once, early in Application.onCreate. */
    fun noteBootAttempt(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val recent = prefs.getString(KEY_BOOTS, "").orEmpty()
            .split(',').mapNotNull { it.trim().toLongOrNull() }
            .filter { now - it in 0 until LOOP_WINDOW_MS } + now
        // commit(): the start must be on disk before a crash can end this process.
        prefs.edit().putString(KEY_BOOTS, recent.joinToString(",")).commit()
        loops = recent.size
    }

    /** Starts within the last 90 s, this one included. */
    fun loopCount(): Int = loops

    @get:JvmName("isReducedModeValue")
    val isReducedMode: Boolean get() = loops >= LOOP_THRESHOLD

    fun isReducedMode(): Boolean = loops >= LOOP_THRESHOLD
}
