package com.obrivio.tv.data

import android.app.ActivityManager
import android.content.Context
import coil.Coil
import com.obrivio.tv.ui.DVR.DvrRecordingsAdapter

/**
 * Process-wide "quiet mode" for playback. When the device has little RAM
 * or memory pressure has been signalled, [enter] frees image caches and
 * marks quiet mode as active until [exit] is called.
 *
 * The low-RAM answer is detected once and cached for the process lifetime.
 */
object PlaybackQuietMode {
    @Volatile private var active = false
    @Volatile private var lowRamCached: Boolean? = null
    @Volatile private var underPressure = false
    /**
     * totalMem is in bytes. A value of 0 falls outside 1..LOW_RAM_CEILING, so an unreported size
     * counts as not low-RAM.
     */
    private const val LOW_RAM_CEILING = 2_500_000_000L

    fun signalMemoryPressure(on: Boolean) { underPressure = on }
    fun shouldRelieve(ctx: Context): Boolean = isLowRam(ctx) || underPressure

    private fun isLowRam(ctx: Context): Boolean {
        // Two threads may both run the detection, but they store the same answer.
        lowRamCached?.let { return it }
        val detected = try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            mi.totalMem in 1L..LOW_RAM_CEILING
        } catch (_: Throwable) {
            // Treat unknown as not low-RAM.
            false
        }
        lowRamCached = detected
        return detected
    }

    /** True after a successful enter() until exit(). */
    fun isActive(): Boolean = active

    /** Turn quiet mode on if shouldRelieve says so, and free image caches. */
    fun enter(ctx: Context) {
        // Caches are cleared only once per enter/exit cycle. Pressure that arrives after entering
        // does not trigger another clear.
        if (active || !shouldRelieve(ctx)) return
        // Set before cleanup, so quiet mode stays active even if both clears fail.
        active = true
        val appCtx = ctx.applicationContext
        // Drop the DVR adapter's cached images.
        try { DvrRecordingsAdapter.trimCaches() } catch (_: Throwable) {}
        // Flush Coil's memory cache.
        try {
            Coil.imageLoader(appCtx).memoryCache?.clear()
        } catch (_: Throwable) {}
    }

    /** Turn quiet mode off. */
    fun exit() { active = false }
}
