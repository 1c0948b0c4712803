/*
 * Keeps on-disk catalog caches warm by running one background pass per process: it seeds missing
 * VOD, row and guide files from bundled assets, marks the app warm, and then decides separately
 * for movies, series and the live guide whether to rebuild from merged catalogs. prefetchAll
 * launches a single IO coroutine held in prefetchJob, and that coroutine calls
 * copyBootstrapIfAvailable, looksMerged and the two refresh helpers in order. The refresh helpers
 * save non-empty results into VodCacheStore or GuideCacheStore and publish alternate URLs.
 * isWarmed is set true once the VOD caches exist or the pass ends, including on failure, and after
 * that prefetchAll returns without doing anything.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.AppForeground
import com.obrivio.tv.data.watchnext.WatchNextChannel
import com.obrivio.tv.network.XtreamClient
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ContentPrefetcher {
    private const val TAG = "ContentPrefetcher"

    /**
     * Volatile because the IO coroutine writes it while prefetchAll reads it on the caller's
     * thread. Once it is true, every later call returns at once, so at most one full pass runs per
     * process.
     */
    @Volatile
    var isWarmed: Boolean = false
        private set

    /**
     * Holds the current pass so that a call made while it is still active returns instead of
     * launching a second one.
     */
    private var prefetchJob: Job? = null

    /**
     * 4 hours, which is 14,400,000 ms. A merged movie or series cache older than this counts as
     * stale.
     */
    private const val REFRESH_THRESHOLD_MS = 4L * 60 * 60 * 1000

    /**
     * 30 minutes, which is 1,800,000 ms. A guide result older than this counts as stale.
     */
    private const val GUIDE_REFRESH_MS = 30L * 60 * 1000

    /**
     * 24 hours, which is 86,400,000 ms. A stale cache younger than this is deferred while the app
     * is in the foreground, and an older one is refreshed even in the foreground.
     */
    private const val DEFER_HARD_CEILING_MS = 24L * 60 * 60 * 1000

    /**
     * Returns without work when background crawl is disabled, playback quiet mode is active, the
     * app is already warmed, or a pass is still running.
     */
    fun prefetchAll(context: Context, scope: CoroutineScope) {
        val prefs = AppPreferences.get(context)
            if (!prefs.backgroundCrawlEnabled) return
            if (PlaybackQuietMode.isActive()) return
        if (isWarmed) return
        if (prefetchJob?.isActive == true) return
        // Uses the application context so the long-running coroutine does not hold on to the
        // caller's context.
        val appCtx = context.applicationContext
        prefetchJob = scope.launch(Dispatchers.IO) {
            val startMs = System.currentTimeMillis()
            Log.i(TAG, "PREFETCH_START")
            try {
                val vodStore = com.obrivio.tv.data.VodCacheStore(appCtx)
                val guideStore = com.obrivio.tv.data.GuideCacheStore(appCtx)
                val fileDir = appCtx.filesDir

                // Seeds from bundled assets only when one of the two VOD files is missing. The
                // copy never overwrites a file that already exists.
                val hadMovies = File(fileDir, "vod_cache_movies_v2.json").exists()
                val hadSeries = File(fileDir, "vod_cache_series_v2.json").exists()
                if (!hadMovies || !hadSeries) {
                    copyBootstrapIfAvailable(appCtx)
                }
                val hasMoviesAfter = File(fileDir, "vod_cache_movies_v2.json").exists()
                val hasSeriesAfter = File(fileDir, "vod_cache_series_v2.json").exists()

                // Marks the app warm before the guide load and the refresh decisions, so a repeat
                // call returns as soon as both VOD files are on disk.
                if (hasMoviesAfter && hasSeriesAfter) {
                    isWarmed = true
                    Log.i(TAG, "PREFETCH_WARM_EARLY reason=cache_files_exist")
                }

                // A null guide result means there is no cached guide, and the checks below treat
                // that as missing.
                val guideDeferred = async {
                    guideStore.get()
                }

                val guideResult = guideDeferred.await()

                val elapsed = System.currentTimeMillis() - startMs
                Log.i(TAG, "PREFETCH_DONE elapsed=${elapsed}ms channels=${guideResult?.channels?.size ?: 0}")

                // Set even when the early check did not fire, so a finished pass always blocks
                // further passes.
                isWarmed = true

                // Builds the secondary index in a separate coroutine that is not awaited. A
                // failure there is only logged and does not affect the refreshes below.
                scope.launch(Dispatchers.IO) {
                    runCatching { SecondaryVodIndex.buildAll(appCtx) }
                        .onFailure { Log.w(TAG, "SECONDARY_VOD_INDEX_FAIL ${it.message}") }
                }

                val p = AppPreferences.get(appCtx)
                val baseUrl  = p.baseUrl.trim()
                val username = p.username.trim()
                val password = p.password.trim()
                // With any credential blank, the pass ends here after warming, so no cache is
                // refreshed.
                if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) return@launch

                val client = XtreamClient(baseUrl = baseUrl, username = username, password = password)

                val movieFileForCheck = File(fileDir, "vod_cache_movies_v2.json")
                val seriesFileForCheck = File(fileDir, "vod_cache_series_v2.json")
                // Looks for per-provider files. If listFiles returns null, that counts as no
                // files, and this single result gates both movies and series.
                val movieCheckFilesExist = fileDir.listFiles {
                    f -> f.name.startsWith("vod_per_provider_") && f.name.endsWith("_v1.json")
                }.let { it != null && it.isNotEmpty() }
                val movieCheckMerged = looksMerged(movieFileForCheck)
                val seriesCheckMerged = looksMerged(seriesFileForCheck)
                // Fresh requires the file, the per-provider files, merged content and an age of at
                // most 4 h. For example, a merged file 3 h old is fresh, and one 5 h old needs a
                // refresh.
                val moviesHaveFresh = movieFileForCheck.exists()
                        && movieCheckFilesExist && movieCheckMerged
                        && (System.currentTimeMillis() - movieFileForCheck.lastModified()) <= REFRESH_THRESHOLD_MS
                val moviesNeedRefresh = !moviesHaveFresh

                val seriesHaveFresh = seriesFileForCheck.exists()
                        && movieCheckFilesExist && seriesCheckMerged
                        && (System.currentTimeMillis() - seriesFileForCheck.lastModified()) <= REFRESH_THRESHOLD_MS
                val seriesNeedRefresh = !seriesHaveFresh

                val inForeground = AppForeground.isForeground
                // A missing file gets age Long.MAX_VALUE, which always exceeds the defer ceiling.
                val movieAge = if (movieFileForCheck.exists())
                    System.currentTimeMillis() - movieFileForCheck.lastModified()
                    else Long.MAX_VALUE
                val seriesAge = if (seriesFileForCheck.exists())
                    System.currentTimeMillis() - seriesFileForCheck.lastModified()
                    else Long.MAX_VALUE
                val guideAge = if (guideResult != null)
                    System.currentTimeMillis() - guideResult.updatedAtMs
                    else Long.MAX_VALUE

                val guideHaveFresh = guideResult != null
                        && (System.currentTimeMillis() - guideResult.updatedAtMs) <= GUIDE_REFRESH_MS
                val guideNeedRefresh = !guideHaveFresh

                // For example, in the foreground a merged movie file 10 h old is deferred, while
                // one 30 h old is refreshed anyway. In the background nothing is deferred, and a
                // missing or unmerged file is never deferred.
                val deferMovies = moviesNeedRefresh && inForeground
                        && movieAge <= DEFER_HARD_CEILING_MS
                        && movieFileForCheck.exists()
                        && movieCheckFilesExist && movieCheckMerged
                val deferSeries = seriesNeedRefresh && inForeground
                        && seriesAge <= DEFER_HARD_CEILING_MS
                        && seriesFileForCheck.exists()
                        && movieCheckFilesExist && seriesCheckMerged
                // Deferring the guide needs only a cached result under 24 h old, not the merged or
                // per-provider checks.
                val deferGuide = guideNeedRefresh && inForeground
                        && guideAge <= DEFER_HARD_CEILING_MS
                        && guideResult != null

                // Refreshes run one after another, in the order movies, series, guide, on this
                // coroutine.
                if (moviesNeedRefresh) {
                    if (deferMovies) {
                        Log.i(TAG, "PREFETCH_DEFER_MOVIES reason=foreground age=${movieAge}ms")
                    } else {
                        // The reason is logged as "missing" only when the file is absent. An
                        // unmerged or old file is logged as "stale".
                        Log.i(TAG, "PREFETCH_REFRESH_MOVIES reason=${if (!movieFileForCheck.exists()) "missing" else "stale"} fg=$inForeground")
                        refreshVodCache(client, vodStore, "movies", appCtx)
                    }
                }
                if (seriesNeedRefresh) {
                    if (deferSeries) {
                        Log.i(TAG, "PREFETCH_DEFER_SERIES reason=foreground age=${seriesAge}ms")
                    } else {
                        Log.i(TAG, "PREFETCH_REFRESH_SERIES reason=${if (!seriesFileForCheck.exists()) "missing" else "stale"} fg=$inForeground")
                        refreshVodCache(client, vodStore, "series", appCtx)
                    }
                }
                if (guideNeedRefresh) {
                    if (deferGuide) {
                        Log.i(TAG, "PREFETCH_DEFER_GUIDE reason=foreground age=${guideAge}ms")
                    } else {
                        Log.i(TAG, "PREFETCH_REFRESH_GUIDE reason=${if (guideResult == null) "missing" else "stale"} fg=$inForeground")
                        refreshGuideCache(client, guideStore, appCtx)
                    }
                }

                val totalElapsed = System.currentTimeMillis() - startMs
                Log.i(TAG, "PREFETCH_ALL_DONE totalElapsed=${totalElapsed}ms")

            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "PREFETCH_OOM", e)
                isWarmed = true
            } catch (e: Exception) {
                Log.e(TAG, "PREFETCH_FAIL", e)
                isWarmed = true
            }
        }
    }

    /**
     * Loads the merged catalog for the mode and replaces the stored cache only when it has items,
     * so an empty load keeps the previous cache. Any mode other than "movies", in any case, loads
     * SERIES.
     */
    private suspend fun refreshVodCache(
        client: XtreamClient,
        store: com.obrivio.tv.data.VodCacheStore,
        mode: String,
        ctx: Context
    ) {
        withContext(Dispatchers.IO) {
            try {
                val isMovies = mode.equals("movies", ignoreCase = true)
                val catalog = com.obrivio.tv.data.MergedVodCatalog.load(
                    ctx,
                    if (isMovies) com.obrivio.tv.data.MergedVodCatalog.Mode.MOVIES
                    else com.obrivio.tv.data.MergedVodCatalog.Mode.SERIES
                )
                val categories = catalog.categories
                val items = catalog.items
                if (items.isNotEmpty()) {
                    store.save(mode, categories, items)
                    com.obrivio.tv.data.VodAlternateUrls.publish(catalog)
                    Log.i(TAG, "PREFETCH_SAVED (merged) mode=$mode categories=${categories.size} items=${items.size}")
                    // The Watch Next sync runs only after a successful movie save, and its failure
                    // is swallowed.
                    if (isMovies) {
                        runCatching { WatchNextChannel.sync(ctx) }
                    }
                }
            } catch (e: Throwable) {
                // Catches Throwable, so any load or save failure leaves the old cache in place and
                // lets the guide refresh still run.
                Log.w(TAG, "PREFETCH_REFRESH_FAIL mode=$mode error=${e.message}")
            }
        }
    }

    /**
     * Works like refreshVodCache but for live channels. It keeps the old guide when the merged
     * channel list is empty or loading throws.
     */
    internal suspend fun refreshGuideCache(
        client: XtreamClient,
        store: com.obrivio.tv.data.GuideCacheStore,
        ctx: Context
    ) {
        withContext(Dispatchers.IO) {
            try {
                val catalog = com.obrivio.tv.data.MergedLiveCatalog.load(ctx)
                val categories = catalog.categories
                val channels = catalog.channels
                if (channels.isNotEmpty()) {
                    store.put(categories, channels)
                    com.obrivio.tv.data.LiveAlternateUrls.publish(catalog)
                    Log.i(TAG, "PREFETCH_GUIDE_SAVED (merged) categories=${categories.size} channels=${channels.size}")
                }
            } catch (e: Throwable) {
                Log.w(TAG, "PREFETCH_GUIDE_FAIL error=${e.message}")
            }
        }
    }

    /**
     * Copies each bundled asset to its local path only if that path does not exist yet. VOD and
     * row files go to filesDir and the guide goes to cacheDir. Each file is handled independently,
     * so one failure does not stop the rest.
     */
    private fun copyBootstrapIfAvailable(context: Context) {
        val assets = context.assets

        val mappings = listOf(
            Triple("bootstrap_cache/vod_cache_movies.json", "vod_cache_movies_v2.json", context.filesDir),
            Triple("bootstrap_cache/vod_cache_series.json", "vod_cache_series_v2.json", context.filesDir),
            Triple("bootstrap_cache/row_cache/rows_movies.json", "row_cache/rows_movies.json", context.filesDir),
            Triple("bootstrap_cache/row_cache/rows_tv.json", "row_cache/rows_tv.json", context.filesDir),
        )

        val guideMappings = listOf(
            Triple("bootstrap_cache/live_guide_cache_v2.json", "live_guide_cache_v2.json", context.cacheDir),
        )

        val allMappings = mappings + guideMappings

        for ((assetPath, localRelPath, baseDir) in allMappings) {
            try {
                val destFile = File(baseDir, localRelPath)
                if (destFile.exists()) continue

                val parentDir = destFile.parentFile
                // Creates the parent directory, such as row_cache, before writing into it.
                if (parentDir != null) parentDir.mkdirs()

                assets.open(assetPath).use { input ->
                    try {
                        FileOutputStream(destFile).use { output ->
                            input.copyTo(output)
                        }
                    } catch (e: Exception) {
                        // Deletes a partly written file so the exists check does not later treat
                        // it as present, then rethrows the error so the outer handler logs it.
                        destFile.delete()
                        throw e
                    }
                }
                Log.i(TAG, "BOOTSTRAP_COPIED $assetPath -> $localRelPath (${destFile.length()} bytes)")
            } catch (e: FileNotFoundException) {
                // Asset not bundled; skip silently.
            } catch (e: Exception) {
                Log.w(TAG, "BOOTSTRAP_FAIL $assetPath: ${e.message}")
            }
        }
    }
    /**
     * Checks whether a cache file holds merged data: the file must be at least 1024 bytes, and the
     * bytes from a single read into a 64 KiB buffer must contain the "playableUrl" key. Any
     * exception yields false, and so does a 500-byte file.
     */
    private fun looksMerged(file: File): Boolean =
        runCatching {
            if (!file.exists() || file.length() < 1024) return@runCatching false
            file.inputStream().use { s ->
                val buf = ByteArray(65536); val n = s.read(buf)
                // An empty read cannot contain the key, so it counts as not merged.
                if (n <= 0) return@use false
                String(buf, 0, n).contains("\"playableUrl\"")
            }
        }.getOrDefault(false)

}
