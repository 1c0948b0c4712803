package com.obrivio.tv.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obrivio.tv.guide.EpgOrchestrator
import com.obrivio.tv.guide.TvGuideEpgManager
import com.obrivio.tv.network.ProviderClient
import com.obrivio.tv.network.XtreamClient
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Content refresh at ~3:00 AM: re-loads the VOD Movies catalog and the VOD Series catalog,
 * plus the EPG guide, and writes the results into the on-device caches so the VOD screens
 * and the EPG overlay can open from cache instead of fetching over the network.
 *
 * Scheduled as a 24h periodic request whose initial delay is aligned to the next 3:00, and
 * also run on demand via [refreshNow] (catch-up when the data is older than STALE_AFTER_MS,
 * credential changes).
 */
class ContentRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Success rather than retry so a paused preference never schedules further attempts.
        if (!com.obrivio.tv.data.AppPreferences.get(applicationContext).backgroundCrawlEnabled) {
            android.util.Log.d(TAG, "Background crawl paused — skipping content refresh")
            return@withContext Result.success()
        }
        // Make sure there is storage headroom before this refresh writes fresh caches.
        runCatching { StorageHousekeeper.ensureHeadroom(applicationContext) }

        val prefs = com.obrivio.tv.data.AppPreferences.get(applicationContext)
        val baseUrl = prefs.baseUrl.trim()
        val username = prefs.username.trim()
        val password = prefs.password.trim()
        // Blank credentials end the run with success, so no retry is scheduled.
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
            android.util.Log.d(TAG, "No credentials — nothing to refresh")
            return@withContext Result.success()
        }
        // This client is used only by the EPG step; the VOD steps build their own access from the
        // context.
        val client = XtreamClient(baseUrl, username, password)
        var allOk = true

        // ── VOD: reload both merged catalogs and persist them to disk.
        // Loaded sequentially: movies first, then series.
        runCatching {
            val movies = MergedVodCatalog.load(applicationContext, MergedVodCatalog.Mode.MOVIES)
            if (movies.items.isNotEmpty()) {
                // Saved only when non-empty, so an empty response never replaces the catalog
                // already on disk.
                VodCacheStore(applicationContext).save("movies", movies.categories, movies.items)
                VodAlternateUrls.publish(movies)
                android.util.Log.d(TAG, "VOD movies refreshed (merged): ${movies.items.size}")
            } else allOk = false
            // Series still load when movies came back empty; only an exception from the movies
            // load skips the series load and the hot-cache drop.
            val series = MergedVodCatalog.load(applicationContext, MergedVodCatalog.Mode.SERIES)
            if (series.items.isNotEmpty()) {
                VodCacheStore(applicationContext).save("series", series.categories, series.items)
                VodAlternateUrls.publish(series)
                android.util.Log.d(TAG, "VOD series refreshed (merged): ${series.items.size}")
            } else allOk = false
            // The hot cache is now stale relative to the rows just saved — drop it so the
            // next read pulls from disk.
            com.obrivio.tv.data.VodCacheStore.invalidateHotCache()
        }.onFailure { e ->
            allOk = false
            android.util.Log.w(TAG, "VOD refresh failed: ${e.message}")
        }

        // ── Secondary-provider VOD indices.
        runCatching {
            com.obrivio.tv.data.SecondaryVodIndex.buildAll(applicationContext)
        }.onFailure { e ->
            // Non-fatal: a failed index build never affects `allOk`.
            android.util.Log.w(TAG, "Secondary VOD index build failed: ${e.message}")
        }

        // ── EPG: warm the guide cache from the provider, then merge XMLTV data if configured.
        runCatching {
            val store = com.obrivio.tv.data.GuideCacheStore(applicationContext)
            // fetchAll sweeps only the channels of a cached guide, so a guide cleared by a
            // credentials change is first rebuilt from the providers.
            val entry = store.get() ?: run {
                ContentPrefetcher.refreshGuideCache(client, store, applicationContext)
                store.get()
            }
            // Without any channels the EPG step is skipped and does not clear allOk.
            if (entry != null) {
                TvGuideEpgManager.fetchAll(applicationContext, client)
                // Uses the channel list read before fetchAll, not any list that fetchAll may have
                // written.
                EpgOrchestrator.mergeXmltvIfConfigured(applicationContext, entry.channels)
                android.util.Log.d(TAG, "EPG refreshed for ${entry.channels.size} channels")
            }
        }.onFailure { e ->
            allOk = false
            android.util.Log.w(TAG, "EPG refresh failed: ${e.message}")
        }

        // ── VOD Manager: per-provider movie/series pre-warm ────────────────────────────────
        // Fetch and cache movies + series for every enabled provider (PerProviderVodCache).
        runCatching {
            // Pre-warm failures are logged only and never clear allOk.
            prewarmVodManagerCaches(applicationContext)
        }.onFailure { e ->
            android.util.Log.w(TAG, "VOD Manager pre-warm failed: ${e.message}")
        }

        if (allOk) {
            // Written only when every counted step succeeded, so a partial run leaves the data
            // stale and maybeCatchUp will fire again.
            prefs.lastContentRefreshMs = System.currentTimeMillis()
            android.util.Log.d(TAG, "Content refresh complete")
            Result.success()
        } else {
            // A partial failure is retried with the linear backoff set on the work request.
            if (runAttemptCount < MAX_ATTEMPTS) {
                // runAttemptCount is 0 on the first run, so retry is returned for counts 0, 1 and
                // 2 and the run gives up when it reaches 3.
                android.util.Log.w(TAG, "Content refresh incomplete — retry ${runAttemptCount + 1}/$MAX_ATTEMPTS")
                Result.retry()
            } else {
                android.util.Log.w(TAG, "Content refresh giving up after $MAX_ATTEMPTS attempts")
                // Success here ends the retry chain without marking the work as failed.
                Result.success()
            }
        }
    }

    /**
     * Fetches and caches movies + series for every enabled provider in ProviderRepository,
     * one provider at a time. Updates PerProviderVodCache.
     */
    private fun prewarmVodManagerCaches(context: Context) {
        val providers = ProviderRepository.get(context)
            .enabled()
        // With no enabled providers no PerProviderVodCache is created.
        if (providers.isEmpty()) return
        val cache = com.obrivio.tv.data.PerProviderVodCache(context)
        for (p in providers) {
            val client = ProviderClient.forProvider(p)
            // Movies
            runCatching {
                val cats    = client.fetchVodCategories()
                val streams = client.fetchVodStreams()
                // An empty list leaves any earlier per-provider cache entry in place.
                if (streams.isNotEmpty()) {
                    cache.put(p.id, com.obrivio.tv.data.PerProviderVodCache.Mode.MOVIES, cats, streams)
                    android.util.Log.d(TAG, "Pre-warmed ${p.name} movies: ${streams.size}")
                }
            }.onFailure { e -> android.util.Log.w(TAG, "prewarm ${p.name} movies failed: ${e.message}") }
            // Series
            runCatching {
                val cats   = client.fetchSeriesCategories()
                val series = client.fetchSeries()
                if (series.isNotEmpty()) {
                    cache.put(p.id, com.obrivio.tv.data.PerProviderVodCache.Mode.SERIES, cats, series)
                    android.util.Log.d(TAG, "Pre-warmed ${p.name} series: ${series.size}")
                }
            }.onFailure { e -> android.util.Log.w(TAG, "prewarm ${p.name} series failed: ${e.message}") }
        }
    }

    companion object {
        private const val TAG = "ContentRefreshWorker"

        private const val NIGHTLY_NAME = "hudson_nightly_content_refresh"
        private const val NOW_NAME = "hudson_content_refresh_now"

        /** Once-a-day refresh fires near this local hour. 3 = ~3:00 AM. */
        private const val REFRESH_HOUR = 3

        /** Up to this many total attempts for a failed run before we give up. */
        private const val MAX_ATTEMPTS = 3

        /**
         * Age past which the caches are considered old enough to refresh again even if the
         * nightly run missed its window. 20h (just under a full day).
         */
        val STALE_AFTER_MS = TimeUnit.HOURS.toMillis(20)

        /**
         * A getter, so every request gets a freshly built Constraints object.
         */
        private val constraints: Constraints
            get() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** (Re)register the nightly 24h periodic refresh, aligned to ~3:00 AM. */
        fun scheduleNightly(context: Context) {
            // "Background crawl" paused → cancel the nightly work; no new work is enqueued.
            if (!com.obrivio.tv.data.AppPreferences.get(context).backgroundCrawlEnabled) {
                runCatching {
                    // A cancellation error is ignored; the log and return still run.
                    WorkManager.getInstance(context.applicationContext).cancelUniqueWork(NIGHTLY_NAME)
                }
                android.util.Log.d(TAG, "Background crawl paused — nightly refresh cancelled")
                return
            }
            runCatching {
                // Periodic (24h) with an initial delay aligned to the next 3:00 AM.
                val request = PeriodicWorkRequest.Builder(ContentRefreshWorker::class.java, 24, TimeUnit.HOURS)
                    .setInitialDelay(msUntilNext(REFRESH_HOUR), TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.MINUTES)
                    .build()
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniquePeriodicWork(
                        NIGHTLY_NAME,
                        ExistingPeriodicWorkPolicy.UPDATE, // re-arm + take latest delay
                        request
                    )
                // msUntilNext is evaluated again here, so the logged minutes can differ slightly
                // from the delay that was enqueued.
                android.util.Log.d(TAG, "Nightly refresh scheduled (~${REFRESH_HOUR}:00, in ${msUntilNext(REFRESH_HOUR) / 60000}m)")
            }.onFailure { android.util.Log.w(TAG, "scheduleNightly failed: ${it.message}") }
        }

        /**
         * Kick an immediate (or delayed) one-shot refresh. REPLACE so a new request always
         * wins over an in-flight one.
         *
         * [initialDelaySec] delays the start of the work when greater than zero.
         */
        fun refreshNow(context: Context, reason: String, initialDelaySec: Long = 0L) {
            // Gate every manual/auto refresh trigger on the user preference too.
            if (!com.obrivio.tv.data.AppPreferences.get(context).backgroundCrawlEnabled) {
                android.util.Log.d(TAG, "Background crawl paused — refreshNow($reason) skipped")
                return
            }
            runCatching {
                val builder = OneTimeWorkRequest.Builder(ContentRefreshWorker::class.java)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.MINUTES)
                // Zero or negative delays leave the request to start as soon as constraints allow.
                if (initialDelaySec > 0L) builder.setInitialDelay(initialDelaySec, TimeUnit.SECONDS)
                // REPLACE cancels a pending or running refresh under the same name before this one
                // is enqueued.
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniqueWork(NOW_NAME, ExistingWorkPolicy.REPLACE, builder.build())
                android.util.Log.d(TAG, "Refresh enqueued ($reason, delay=${initialDelaySec}s)")
            }.onFailure { android.util.Log.w(TAG, "refreshNow failed: ${it.message}") }
        }

        /**
         * Catch-up: fires a refresh (after a 90 s delay) if we have no record of one yet or
         * the data is older than the staleness window.
         */
        fun maybeCatchUp(context: Context) {
            val prefs = com.obrivio.tv.data.AppPreferences.get(context)
            // With no recorded refresh the stored value is 0, so age is the whole epoch time and
            // always exceeds STALE_AFTER_MS.
            val age = System.currentTimeMillis() - prefs.lastContentRefreshMs
            if (age >= STALE_AFTER_MS) {
                // Still subject to the background-crawl preference checked inside refreshNow.
                refreshNow(
                    context,
                    "foreground catch-up, age=${age / 3_600_000}h",
                    initialDelaySec = 90L
                )
            }
        }

        /**
         * Run by the app 12 s after start: when an enabled provider has no per-provider VOD
         * cache yet (first launch, or a provider just added), the content refresh that builds
         * it is requested now instead of at the nightly run.
         */
        fun runDelayedStartup(context: Context) {
            val missing = runCatching {
                val cache = PerProviderVodCache(context)
                ProviderRepository.get(context).enabled()
                    .any { cache.lastUpdatedMs(it.id, PerProviderVodCache.Mode.MOVIES) <= 0L }
            }.getOrDefault(false)
            if (missing) refreshNow(context, "startup: provider VOD cache missing")
        }

        /**
         * Called when provider credentials change: drop the hot VOD cache AND the on-disk guide
         * window (both derived from the previous provider) and rebuild against the new one.
         */
        fun onCredentialsChanged(context: Context) {
            runCatching {
                com.obrivio.tv.data.VodCacheStore.invalidateHotCache()
                com.obrivio.tv.data.GuideCacheStore(context).clear()
                // Force the staleness check to consider the new provider as unrefreshed.
                com.obrivio.tv.data.AppPreferences.get(context).lastContentRefreshMs = 0L
            }
            // Outside runCatching so the rebuild is requested even if clearing the caches failed.
            refreshNow(context, "credentials changed")
        }

        /** Milliseconds from now until the next wall-clock [hour]:00 (today if still ahead, else tomorrow), at least one minute. */
        private fun msUntilNext(hour: Int): Long {
            val now = Calendar.getInstance()
            val target = now.clone() as Calendar
            target.set(Calendar.HOUR_OF_DAY, hour)
            target.set(Calendar.MINUTE, 0)
            target.set(Calendar.SECOND, 0)
            target.set(Calendar.MILLISECOND, 0)
            // A target equal to now counts as passed, so at exactly 3:00:00.000 the next run is
            // tomorrow, 24h away.
            if (!target.after(now)) target.add(Calendar.DAY_OF_MONTH, 1)
            // Clamped to one minute so a call just before the hour never schedules a zero delay;
            // at 2:59:30 the raw 30 s becomes 60 s.
            return (target.timeInMillis - now.timeInMillis).coerceAtLeast(60_000L)
        }
    }
}
