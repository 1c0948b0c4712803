/*
 * Runs StorageHousekeeper.sweep in the background with the PERIODIC reason, and logs free space
 * before and after along with the tier. scheduleDaily registers this worker as unique periodic
 * work under a fixed name. Repeated calls therefore keep a single schedule instead of stacking
 * copies. Both the sweep and the scheduling catch their exceptions and only log them.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodic background housekeeping — runs [StorageHousekeeper.sweep] every 12h via
 * WorkManager. Failures are logged and the work still reports success.
 */
class HousekeepingWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Any exception from the sweep or its logging is caught here. Success is still returned,
        // so WorkManager never sees this run as failed or retried.
        runCatching {
            val report = StorageHousekeeper.sweep(applicationContext, StorageHousekeeper.Reason.PERIODIC)
            Log.i(TAG, "periodic sweep: ${report.freeBeforeMb}MB → ${report.freeAfterMb}MB (${report.tier})")
        }.onFailure { Log.w(TAG, "sweep failed: ${it.message}") }
        return Result.success()
    }

    companion object {
        private const val TAG = "HousekeepingWorker"
        private const val NAME = "hudson_daily_housekeeping"

        /**
         * Enqueue the unique periodic work, replacing an existing schedule (UPDATE policy).
         * Failures are logged, not thrown.
         */
        fun scheduleDaily(context: Context) {
            runCatching {
                // The first run comes two hours after enqueueing and later runs come every 12
                // hours. The constraints are empty, so no network or charging condition gates a
                // run.
                val request = PeriodicWorkRequestBuilder<HousekeepingWorker>(
                    repeatInterval = 12, repeatIntervalTimeUnit = TimeUnit.HOURS,
                )
                    .setInitialDelay(2, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().build())
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES)
                    .build()
                // With UPDATE, an existing schedule under NAME takes the new request instead of a
                // second work item being added. The application context is used so no
                // shorter-lived context is held.
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
                Log.d(TAG, "daily housekeeping scheduled (every 12h)")
            }.onFailure { Log.w(TAG, "scheduleDaily failed: ${it.message}") }
        }
    }
}
