package com.obrivio.tv.data

import android.content.Context
import android.os.StatFs
import android.util.Log
import java.io.File

/**
 * StorageHousekeeper — keeps the app's internal storage from filling up.
 *
 * Everything here is best-effort: each housekeeping step is wrapped so that a
 * failure never propagates to the caller.
 *
 * Oversized rebuildable caches are removed on every sweep. Image/trailer caches,
 * row snapshots and old series-category files go when space is low. Guide, VOD,
 * per-provider and enrichment caches are all removed when space is critical,
 * followed by a scheduled content rebuild.
 */
object StorageHousekeeper {

    private const val TAG = "StorageHousekeeper"
    private const val MB = 1024L * 1024L

    /** Below this free space the state is "low". */
    private const val LOW_FREE_BYTES = 600L * MB
    /** Below this free space the state is "critical" — run emergency cleanup. */
    private const val CRITICAL_FREE_BYTES = 300L * MB

    /** Size cap for the guide cache files. */
    private const val GUIDE_MAX_BYTES = 250L * MB
    /** Size cap for the flat VOD category files. */
    private const val VODCAT_MAX_BYTES = 60L * MB
    /** Per-provider VOD cache budget. */
    private const val PERPROV_VOD_MAX = 100L * MB
    /** Per-provider LIVE cache budget. */
    private const val PERPROV_LIVE_MAX = 60L * MB

    /** Debug export dumps older than this are dropped. */
    private const val EXPORT_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000  // 7 days
    /** Series-category cache files older than this are dropped when space is low. */
    private const val SERIESCAT_MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000  // 14 days

    /** Unforced, non-critical sweeps never run more often than this. */
    private const val MIN_SWEEP_INTERVAL_MS = 5L * 60 * 1000
    @Volatile private var lastSweepMs: Long = 0

    /**
     * Used only in the sweep log line.
     */
    enum class Reason { LAUNCH, PERIODIC, PRE_REFRESH, MEMORY_PRESSURE, MANUAL }

    data class Result(
        val freeBeforeMb: Long,
        val freeAfterMb: Long,
        val reclaimedMb: Long,
        val tier: String,
        val skipped: Boolean = false
    )

    /** Free space (bytes) on the internal-storage volume backing filesDir. Never throws. */
    fun freeBytes(ctx: Context): Long = runCatching {
        /**
         * If StatFs fails this reports unlimited space, so the sweep sees a healthy tier, skips
         * the low and critical steps, and ensureHeadroom returns true.
         */
        StatFs(ctx.applicationContext.filesDir.absolutePath).availableBytes
    }.getOrDefault(Long.MAX_VALUE)

    fun freeMb(ctx: Context): Long = freeBytes(ctx) / MB

    /**
     * Make room for an expected write. Call before a big refresh/ingest.
     * Returns true iff [estimateBytes] can be written without crossing the
     * critical floor after a cleanup pass — i.e. the write is safe to start.
     */
    fun ensureHeadroom(ctx: Context, estimateBytes: Long = 0L): Boolean {
        // Example: 700MB free and a 200MB estimate leaves 500MB, below the 600MB low mark, so a
        // forced sweep runs first.
        if (freeBytes(ctx) - estimateBytes < LOW_FREE_BYTES) {
            sweep(ctx, Reason.PRE_REFRESH, force = true)
        }
        // Strictly above the floor: exactly 300MB left after the write counts as not enough.
        return freeBytes(ctx) - estimateBytes > CRITICAL_FREE_BYTES
    }

    /**
     * Run the housekeeping sweep. Skipped as "throttled" when it ran recently,
     * unless forced or free space is critical.
     */
    @Synchronized
    fun sweep(ctx: Context, reason: Reason, force: Boolean = false): Result {
        val ctxApp = ctx.applicationContext
        val now = runCatching { System.currentTimeMillis() }.getOrDefault(0L)
        val before = freeBytes(ctx)
        // Critical is always also low, so a critical sweep runs the low-space step before the full
        // eviction.
        val critical = before < CRITICAL_FREE_BYTES
        val low = before < LOW_FREE_BYTES

        // Unforced sweeps are throttled; critical-state sweeps always run (the space is needed NOW).
        if (!force && !critical && now - lastSweepMs < MIN_SWEEP_INTERVAL_MS) {
            // A skipped sweep reports the same free figure before and after and reclaims nothing.
            return Result(before / MB, before / MB, 0L, "throttled", skipped = true)
        }
        // Forced and critical sweeps also restart the throttle window, so an unforced call within
        // five minutes after them is skipped.
        lastSweepMs = now

        val files = ctxApp.filesDir
        val cache = ctxApp.cacheDir

        // ── ALWAYS (every sweep): sweep up debris from interrupted atomic writes.
        runCatching { deleteMatching(files) { it.name.endsWith(".tmp") } }

        // ── ALWAYS: old debug-export dumps.
        runCatching {
            deleteOlderThan(File(files, "watch_history"), EXPORT_MAX_AGE_MS) { it.name.startsWith("export_") }
        }

        // ── ALWAYS: oversized rebuildable caches (size-gated — a no-op when healthy).
        runCatching { deleteIfOver(File(files, "guide_cache_v2.json"), GUIDE_MAX_BYTES) }
        runCatching { deleteIfOver(File(files, "guide_cache_v2.bin"), GUIDE_MAX_BYTES) }
        runCatching { deleteIfOver(File(files, "vod_cache_movies_v2.json"), VODCAT_MAX_BYTES) }
        runCatching { deleteIfOver(File(files, "vod_cache_series_v2.json"), VODCAT_MAX_BYTES) }
        runCatching {
            files.listFiles { f -> f.name.startsWith("vod_per_provider_") }
                ?.forEach { deleteIfOver(it, PERPROV_VOD_MAX) }
        }
        runCatching {
            files.listFiles { f -> f.name.startsWith("live_per_provider_") }
                ?.forEach { deleteIfOver(it, PERPROV_LIVE_MAX) }
        }

        // ── LOW space: reclaim rebuildable asset bytes + stale series-category files.
        if (low) {
            // These live under cacheDir; the other targets are in filesDir.
            runCatching { clearDirContents(File(cache, "coil_image_cache")) }
            runCatching { clearDirContents(File(cache, "featured_trailers")) }
            runCatching {
                deleteOlderThan(files, SERIESCAT_MAX_AGE_MS) {
                    it.name.startsWith("sc_") && it.name.endsWith(".json")
                }
            }
            // row_cache is cleared entirely.
            runCatching { clearDirContents(File(files, "row_cache")) }
        }

        // ── CRITICAL space: last-resort eviction of every rebuildable cache.
        if (critical) {
            // Deleted regardless of size, unlike the size-gated pass above.
            runCatching { File(files, "guide_cache_v2.json").delete() }
            runCatching { File(files, "guide_cache_v2.bin").delete() }
            runCatching { File(files, "vod_cache_movies_v2.json").delete() }
            runCatching { File(files, "vod_cache_series_v2.json").delete() }
            runCatching {
                files.listFiles { f -> f.name.startsWith("vod_per_provider_") }
                    ?.forEach { it.delete() }
            }
            runCatching {
                files.listFiles { f -> f.name.startsWith("live_per_provider_") }
                    ?.forEach { it.delete() }
            }
            runCatching {
                files.listFiles { f ->
                    f.name.startsWith("sc_") && f.name.endsWith(".json")
                }?.forEach { it.delete() }
            }
            // Enrichment caches are dropped too.
            runCatching { File(files, "enrichment_vod.json").delete() }
            runCatching { File(files, "enrichment_vod.bin").delete() }
            // Drop the in-memory VOD hot cache too so it can't pin dead bytes.
            runCatching { VodCacheStore.invalidateHotCache() }
        }

        val after = freeBytes(ctx)
        // Other writers can use space during the sweep; a net loss is reported as 0 reclaimed.
        val reclaimed = (after - before).coerceAtLeast(0L)
        val tier = when {
            critical -> "critical"
            low -> "low"
            else -> "healthy"
        }
        Log.i(TAG, "sweep($reason/$tier): free ${before / MB}MB → ${after / MB}MB (reclaimed ${reclaimed / MB}MB)")

        if (critical) {
            // Provider caches may have been discarded: mark content stale and
            // schedule a rebuild shortly after.
            runCatching { AppPreferences.get(ctx).setLastContentRefreshMs(0L) }
            runCatching {
                ContentRefreshWorker.refreshNow(
                    ctx, "post-housekeeping rebuild", 5L
                )
            }
        }
        return Result(before / MB, after / MB, reclaimed / MB, tier)
    }

    private fun deleteIfOver(f: File, maxBytes: Long) {
        // Files at or under the cap are left alone.
        if (f.exists() && f.length() > maxBytes) {
            Log.w(TAG, "deleting oversized ${f.name} (${f.length() / MB}MB > ${maxBytes / MB}MB)")
            f.delete()
        }
    }

    private fun deleteMatching(dir: File, pred: (File) -> Boolean) {
        if (!dir.isDirectory) return
        // Only plain files directly in dir are checked; subdirectories are neither matched nor
        // entered.
        dir.listFiles()?.forEach { if (it.isFile && pred(it)) it.delete() }
    }

    private fun deleteOlderThan(dir: File, maxAgeMs: Long, pred: (File) -> Boolean) {
        if (!dir.isDirectory) return
        // If the clock read fails the cutoff goes negative, the range above is empty, and nothing
        // is deleted.
        val cutoff = runCatching { System.currentTimeMillis() }.getOrDefault(0L) - maxAgeMs
        dir.listFiles()?.forEach { f ->
            if (f.isFile && pred(f)) {
                val mt = f.lastModified()
                // Only delete when we have a valid timestamp older than the cutoff.
                if (mt in 1 until cutoff) f.delete()
            }
        }
    }

    private fun clearDirContents(dir: File) {
        if (!dir.isDirectory) return
        // The directory itself stays; only its entries, including subdirectories, are removed.
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
