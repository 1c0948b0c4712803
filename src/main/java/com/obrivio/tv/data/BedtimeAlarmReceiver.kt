package com.obrivio.tv.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.obrivio.tv.ui.tvbox.TvBoxHomeActivity

/**
 * Receives bedtime alarm broadcasts and dispatches.
 *
 *  * [BedtimeAlarmScheduler.Kind.DAILY_AUTO_OFF] — brings HudsonTV to
 *    the foreground so [TvBoxHomeActivity] can pick up the extra.
 *  * [BedtimeAlarmScheduler.Kind.SCHEDULE_TUNE] and
 *    [BedtimeAlarmScheduler.Kind.WAKE_SCHEDULE] — only logged.
 *
 * After any alarm, all bedtime alarms are re-armed so the chain continues.
 */
class BedtimeAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent?) {
        // A null intent or action returns before rearmAll, so nothing is re-armed.
        val action = intent?.action ?: return
        Log.i(TAG, "Bedtime alarm fired: $action")

        when (action) {
            BedtimeAlarmScheduler.Kind.DAILY_AUTO_OFF.action -> {
                // Bring the activity to front with a flag so it can run
                // the auto-off routine.
                val launch = Intent(ctx, TvBoxHomeActivity::class.java).apply {
                    // NEW_TASK is required when starting an activity from a receiver's Context.
                    // REORDER_TO_FRONT reuses an existing instance.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    putExtra(EXTRA_DAILY_AUTO_OFF_FIRED, true)
                }
                // A failed launch is only logged, so the re-arm below still runs.
                runCatching { ctx.startActivity(launch) }
                    .onFailure {
                        Log.w(TAG, "Failed to surface daily auto-off", it)
                    }
            }
            BedtimeAlarmScheduler.Kind.SCHEDULE_TUNE.action -> {
                Log.i(TAG, "SCHEDULE_TUNE alarm — UI wiring deferred")
            }
            BedtimeAlarmScheduler.Kind.WAKE_SCHEDULE.action -> {
                Log.i(TAG, "WAKE_SCHEDULE alarm — UI wiring deferred")
            }
        }

        // Re-arm the alarms so the chain continues.
        BedtimeAlarmScheduler.rearmAll(ctx)
    }

    companion object {
        private const val TAG = "BedtimeAlarmReceiver"
        /**
         * TvBoxHomeActivity reads this key, so renaming it breaks the auto-off hand-off.
         */
        const val EXTRA_DAILY_AUTO_OFF_FIRED = "bedtime_daily_auto_off"
    }
}
