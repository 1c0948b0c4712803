package com.obrivio.tv.guide

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.network.XtreamClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background EPG refresh worker.
 *
 * Scheduled every 4 hours via WorkManager. On each run:
 *  1. Skips execution if EPG is already fresh (TvGuideEpgManager.isStale() == false).
 *  2. Loads the channel list from GuideCacheStore.
 *  3. Calls TvGuideEpgManager.fetchSubset() to fetch EPG for all uncovered channels
 *     (all channels when the cache is stale).
 *  4. Optionally calls XMLTV merge if a URL is configured.
 */
class EpgRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        private const val TAG = "EpgRefreshWorker"
        private const val UNIQUE_NAME = "hudson_epg_refresh"

        /** Refresh interval in hours. */
        private const val INTERVAL_HOURS = 4L

        /** Keep 24 h of past entries on prune. */
        private const val PRUNE_KEEP_PAST_MS = 24L * 60L * 60_000L

        /**
         * Enqueues the periodic refresh worker if not already scheduled.
         * Safe to call on every app launch — WorkManager deduplicates by unique name.
         */
        fun schedule(context: Context) {
            // Any scheduling failure is logged and swallowed, so calling this at app launch never
            // throws.
            try {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                val request = PeriodicWorkRequestBuilder<EpgRefreshWorker>(
                    INTERVAL_HOURS, TimeUnit.HOURS
                )
                    .setConstraints(constraints)
                    .build()

                // With KEEP, an already-enqueued request stays as it is, so changes to the
                // interval or constraints only apply once that existing work is cancelled.
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniquePeriodicWork(
                        UNIQUE_NAME,
                        ExistingPeriodicWorkPolicy.KEEP,
                        request
                    )
                Log.d(TAG, "EPG refresh worker scheduled every ${INTERVAL_HOURS}h")
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to schedule EPG refresh worker: ${t.message}")
            }
        }
    }

    /**
     * All disk, database and network calls below run on the IO dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = AppPreferences.get(applicationContext)
        val baseUrl = prefs.baseUrl.trim()
        val username = prefs.username.trim()
        val password = prefs.password.trim()

        // Values are checked after trimming, so whitespace-only settings count as unconfigured.
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
            // Credentials not configured — nothing to do.
            return@withContext Result.success()
        }

        // Load disk cache so isStale() has data to check.
        val loaded = TvGuideEpgManager.loadFromDisk(applicationContext)
        // The early exit happens only when the disk load succeeded. A failed load always goes on
        // to refresh, whatever isStale() reports.
        if (loaded && !TvGuideEpgManager.isStale()) {
            Log.d(TAG, "EPG cache is fresh — skipping background refresh")
            return@withContext Result.success()
        }

        Log.d(TAG, "Starting background EPG refresh")

        // Prune program rows older than 24 h before fetching fresh data.
        if (TvGuideEpgManager.dbMode) {
            try {
                // The cutoff is now minus 86,400,000 ms, so rows older than 24 hours are dropped.
                val cutoff = System.currentTimeMillis() - PRUNE_KEEP_PAST_MS
                val pruned = EpgDatabase.get(applicationContext).pruneOlderThan(cutoff)
                if (pruned > 0) Log.i(TAG, "EPG retention: pruned $pruned expired program rows")
            } catch (pm: Throwable) {
                Log.w(TAG, "EPG prune failed (non-fatal): ${pm.message}")
            }
        }

        // When stale, invalidate so every channel is refetched, not just the ones with no coverage
        // yet.
        val isStale = TvGuideEpgManager.isStale()
        if (isStale) {
            TvGuideEpgManager.invalidate()
        }

        val cache = GuideCacheStore(applicationContext).get()
        if (cache == null) {
            Log.w(TAG, "No channel cache — skipping EPG refresh")
            return@withContext Result.success()
        }

        val client = XtreamClient(baseUrl = baseUrl, username = username, password = password)
        val covered = TvGuideEpgManager.getCoveredStreamIds()

        // When not stale, only channels whose streamId has no EPG yet are fetched.
        val channelsToFetch = if (isStale) cache.channels
        else cache.channels.filter { it.streamId !in covered }
        // Sorting on a Boolean descending puts channels with a non-blank epgChannelId first. The
        // sort is stable, so each group keeps the cache order.
        val prioritized = channelsToFetch.sortedByDescending { !it.epgChannelId.isBlank() }

        if (prioritized.isEmpty()) {
            Log.d(TAG, "All channels already have EPG — nothing to fetch")
            return@withContext Result.success()
        }

        // Fetch and merge failures are logged but still report success, so WorkManager applies no
        // retry backoff and the next periodic run tries again.
        try {
            TvGuideEpgManager.fetchSubset(
                context = applicationContext,
                xtreamClient = client,
                channels = prioritized
            )

            // XMLTV merge — best-effort
            EpgOrchestrator.mergeXmltvIfConfigured(applicationContext, cache.channels)

            Log.d(TAG, "Background EPG refresh complete: ${prioritized.size} channels fetched")
        } catch (t: Throwable) {
            Log.w(TAG, "Background EPG refresh failed: ${t.message}")
        }
        // Do not retry — let the next scheduled interval handle it.
        Result.success()
    }
}
