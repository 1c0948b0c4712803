package com.obrivio.tv.ui.DVR

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process

import com.obrivio.tv.admin.AdminHeartbeat
import com.obrivio.tv.admin.AdminLogCollector

/**
 * The "stuck recording" backstop.
 *
 * A recording can be active while the tee it writes stops growing. When the tee has made NO byte progress
 * for [STALL_MS], this logs a warning, schedules a relaunch of the app, cancels [AdminHeartbeat] and kills the
 * process. The relaunch cooldown ([RECOVER_COOLDOWN_MS]) limits how often this recovery can run.
 */
object DvrWatchdog {

    /** A *started* recording whose tee byte count hasn't advanced in this long is wedged, not just between samples. */
    private const val STALL_MS = 150_000L

    /** Don't machine-gun the app back to life: at most one stall-recovery per this window. */
    private const val RECOVER_COOLDOWN_MS = 10 * 60_000L

    private const val RELAUNCH_REQ = 0xDEAD01            // PendingIntent request code for the relaunch alarm

    @Volatile private var lastBytes = -1L
    @Volatile private var lastGrowthMs = 0L
    @Volatile private var lastRecoverMs = 0L

    /** Returns true if it scheduled a relaunch and killed the process. */
    fun checkAndRecover(ctx: Context): Boolean {
        val active = runCatching { LiveTee.isActive() }.getOrDefault(false)
        // Resetting makes the next recording rebaseline on its first sample instead of comparing
        // against this one's count.
        if (!active) { lastBytes = -1L; return false }          // nothing being recorded → nothing to watch
        val bytes = runCatching { LiveTee.bytesWritten }.getOrDefault(0L)
        val now = System.currentTimeMillis()
        // A byte count equal to or below the last sample counts as frozen, and that includes a
        // failed read, which defaults to 0. So the stall clock runs from the last real growth.
        if (lastBytes < 0 || bytes > lastBytes) {
            lastBytes = bytes; lastGrowthMs = now; return false  // first sample, or the tee is making progress → healthy
        }
        // bytes frozen. Not stalled long enough yet, or we just recovered recently (cooldown) → leave it alone.
        if (now - lastGrowthMs < STALL_MS) return false
        val prefs = ctx.applicationContext.getSharedPreferences("dvr_watchdog", Context.MODE_PRIVATE)
        val lastRecover = maxOf(lastRecoverMs, runCatching { prefs.getLong("last_recover_ms", 0L) }.getOrDefault(0L))
        if (now - lastRecover < RECOVER_COOLDOWN_MS) return false

        lastRecoverMs = now
        runCatching { prefs.edit().putLong("last_recover_ms", now).commit() }
        runCatching {
            AdminLogCollector.warn("DVR", "RECORD_WEDGE_RECOVER",
                "Tee recording wedged ${(now - lastGrowthMs) / 1000}s with no byte growth — restarting the " +
                    "app to recover (bytes=$bytes).")
        }
        // The relaunch alarm has to be registered before the kill below, because nothing in this
        // process runs after it.
        runCatching { scheduleRelaunch(ctx.applicationContext) }
        runCatching { AdminHeartbeat.cancel(ctx.applicationContext) }
        Process.killProcess(Process.myPid())
        return true
    }

    /** Relaunch the app's launcher activity ~2.5 s from now (after this process dies), via an exact wakeup alarm. */
    private fun scheduleRelaunch(ctx: Context) {
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A fixed request code with UPDATE_CURRENT means a repeat schedule replaces the pending
        // alarm rather than adding one.
        val pi = PendingIntent.getActivity(ctx, RELAUNCH_REQ, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val at = System.currentTimeMillis() + 2_500L
        // An exact alarm can throw, for example when exact alarms aren't permitted, so this falls
        // back to an inexact alarm.
        if (runCatching { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }.isFailure) {
            am.set(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }
}
