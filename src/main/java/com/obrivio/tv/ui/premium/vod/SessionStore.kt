/*
 * Keeps usage statistics in a private SharedPreferences file: noteForeground counts an open,
 * updates day and streak counts and stamps a session start, noteBackground adds the elapsed time
 * to the foreground total, and read turns the stored values into a Snapshot. Calls are meant to
 * come in foreground/background pairs; a background call with no recorded start changes nothing.
 * Both note methods swallow failures through runCatching.
 */
package com.obrivio.tv.ui.premium.vod

import android.content.Context
import android.content.SharedPreferences
import java.util.TimeZone

object SessionStore {

    private const val PREFS = "hudson_taste_session"
    private const val K_OPENS = "opens"
    private const val K_TOTAL_MS = "totalFgMs"
    private const val K_FIRST = "firstMs"
    private const val K_LAST = "lastMs"
    private const val K_DAYS = "daysActive"
    private const val K_LAST_DAY = "lastDay"
    private const val K_STREAK = "streak"
    /** Internal running foreground start — not shown in UI. */
    private const val K_SESSION_START = "sessionStart"
    /** Cap a single observed session at 6h. */
    private const val MAX_SESSION_MS = 6L * 60L * 60L * 1000L

    data class Snapshot(
        val opens: Int,
        val totalMinutes: Int,
        val avgSessionMin: Int,
        val daysActive: Int,
        val streakDays: Int,
        val firstMs: Long,
        val lastMs: Long,
    )

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Local calendar day index (days since epoch) for streak/day-active math. */
    private fun localDay(nowMs: Long): Long {
        val tz = TimeZone.getDefault()
        /**
         * Adding the zone offset moves the day boundary to local midnight; at UTC+2, 23:00 UTC
         * already counts as the next day index.
         */
        return (nowMs + tz.getOffset(nowMs)) / 86_400_000L
    }

    fun noteForeground(ctx: Context, nowMs: Long = System.currentTimeMillis()) {
        runCatching {
            val p = prefs(ctx)
            val e = p.edit()
            e.putInt(K_OPENS, p.getInt(K_OPENS, 0) + 1)
            // Zero marks an unset first-open time, so only the earliest call records it.
            if (p.getLong(K_FIRST, 0L) == 0L) e.putLong(K_FIRST, nowMs)
            e.putLong(K_LAST, nowMs)
            // A second call before noteBackground overwrites this start, so only the latest
            // foreground period is timed.
            e.putLong(K_SESSION_START, nowMs)
            // Day-active + streak.
            val day = localDay(nowMs)
            val lastDay = p.getLong(K_LAST_DAY, 0L)
            if (day != lastDay) {
                e.putLong(K_LAST_DAY, day)
                e.putInt(K_DAYS, p.getInt(K_DAYS, 0) + 1)
                // Consecutive days extend the streak (lastDay 19000, day 19001 gives streak + 1);
                // a gap or the first-ever open (lastDay 0) resets it to 1.
                val streak = if (lastDay > 0L && day == lastDay + 1L) p.getInt(K_STREAK, 0) + 1 else 1
                e.putInt(K_STREAK, streak)
            } else if (p.getInt(K_STREAK, 0) == 0) {
                e.putInt(K_STREAK, 1)
            }
            e.apply()
        }
    }

    fun noteBackground(ctx: Context, nowMs: Long = System.currentTimeMillis()) {
        runCatching {
            val p = prefs(ctx)
            val start = p.getLong(K_SESSION_START, 0L)
            // runCatching is inline, so this return leaves noteBackground without writing
            // anything.
            if (start <= 0L) return
            // A clock that went backwards adds 0; anything past six hours adds exactly six hours.
            val dur = (nowMs - start).coerceIn(0L, MAX_SESSION_MS)
            p.edit()
                .putLong(K_TOTAL_MS, p.getLong(K_TOTAL_MS, 0L) + dur)
                .remove(K_SESSION_START)
                .apply()
        }
    }

    fun read(ctx: Context): Snapshot {
        val p = prefs(ctx)
        val opens = p.getInt(K_OPENS, 0)
        val totalMs = p.getLong(K_TOTAL_MS, 0L)
        val totalMin = (totalMs / 60_000L).toInt()
        // Whole minutes per open, truncated: 95 minutes over 4 opens gives 23.
        val avg = if (opens > 0) totalMin / opens else 0
        return Snapshot(
            opens = opens,
            totalMinutes = totalMin,
            avgSessionMin = avg,
            daysActive = p.getInt(K_DAYS, 0),
            streakDays = p.getInt(K_STREAK, 0),
            firstMs = p.getLong(K_FIRST, 0L),
            lastMs = p.getLong(K_LAST, 0L),
        )
    }
}
