package com.obrivio.tv.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

/**
 * Arms the daily bedtime alarms that [BedtimeAlarmReceiver] handles.
 *
 * Each [Kind] has a time of day, in minutes after midnight, in the SharedPreferences file
 * `hudson_bedtime` under `<kind>_minutes` (the bedtime schedule screen writes them; absent or
 * negative means off). [rearmAll] sets each enabled alarm for its next occurrence and cancels the
 * others; the receiver calls it again after every alarm, which keeps the chain going.
 */
object BedtimeAlarmScheduler {

    private const val PREFS = "hudson_bedtime"

    enum class Kind(val action: String) {
        DAILY_AUTO_OFF("com.obrivio.tv.bedtime.DAILY_AUTO_OFF"),
        SCHEDULE_TUNE("com.obrivio.tv.bedtime.SCHEDULE_TUNE"),
        WAKE_SCHEDULE("com.obrivio.tv.bedtime.WAKE_SCHEDULE"),
    }

    fun rearmAll(ctx: Context) {
        val app = ctx.applicationContext ?: ctx
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        for (kind in Kind.values()) {
            val pi = pendingIntent(app, kind)
            val minutes = prefs.getInt("${kind.name.lowercase()}_minutes", -1)
            if (minutes !in 0 until 24 * 60) {
                am.cancel(pi)
                continue
            }
            am.set(AlarmManager.RTC_WAKEUP, nextOccurrence(minutes, System.currentTimeMillis()), pi)
        }
    }

    /** The next time strictly after [nowMs] at [minutes] past midnight, local time. */
    internal fun nextOccurrence(minutes: Int, nowMs: Long): Long {
        val cal = Calendar.getInstance().apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, minutes / 60)
            set(Calendar.MINUTE, minutes % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (cal.timeInMillis <= nowMs) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    private fun pendingIntent(ctx: Context, kind: Kind): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, kind.ordinal + 0x6274,
            Intent(ctx, BedtimeAlarmReceiver::class.java).setAction(kind.action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
