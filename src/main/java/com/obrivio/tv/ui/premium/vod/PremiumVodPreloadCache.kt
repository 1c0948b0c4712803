package com.obrivio.tv.ui.premium.vod

import android.app.ActivityManager
import android.content.Context

import com.obrivio.tv.data.MergedVodCatalog

import java.util.EnumMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * Singleton that owns one in-memory replica of [MergedVodCatalog.MergedVod] per
 * mode so any Activity in the process can peek it without re-fetching the
 * catalog.
 *
 * Callers of [getOrLoad] reuse the in-flight Deferred, so concurrent callers
 * share a single load. [prefetch] is gated behind a RAM check (>= 3 GB total
 * memory) so low-RAM devices skip the warmup.
 */
object PremiumVodPreloadCache {

    /**
     * Loads are children of this scope, which is never cancelled, so they outlive their callers.
     * Main is only the parent; the work itself runs on IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** In-flight or completed load keyed by mode. */
    private val inFlight =
        EnumMap<MergedVodCatalog.Mode, Deferred<MergedVodCatalog.MergedVod>>(MergedVodCatalog.Mode::class.java)

    /**
     * Drop the cached catalog Deferreds so the next [getOrLoad] re-runs
     * [MergedVodCatalog.load] from scratch.
     */
    fun invalidate() {
        // Clearing does not cancel loads already running. They finish but can no longer be
        // reached.
        inFlight.clear()
    }

    /**
     * RAM precheck — true only when the device reports at least 3 GB of total
     * memory; false if the check itself fails.
     */
    fun highRamMergeDevice(ctx: Context): Boolean =
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
            // Decimal bytes: 3_000_000_000 is about 2.79 GiB, so a device reporting 2.9e9 bytes
            // counts as low-RAM.
            mi.totalMem >= 3_000_000_000L
        } catch (_: Throwable) {
            false
        }

    /** Fire-and-forget catalog warmup. No-op on low-RAM devices. */
    fun prefetch(ctx: Context, mode: MergedVodCatalog.Mode = MergedVodCatalog.Mode.MOVIES) {
        if (!highRamMergeDevice(ctx)) return
        val existing = inFlight[mode]
        // Only a load that is still running is reused here. A completed or failed one is replaced
        // by a fresh load.
        if (existing?.isActive == true) return
        val app = ctx.applicationContext
        // applicationContext keeps the long-lived load from holding on to an Activity.
        inFlight[mode] = scope.async(Dispatchers.IO) {
            MergedVodCatalog.load(app, mode)
        }
    }

    /** The completed catalog for [mode], or null if none has finished loading. */
    fun peek(mode: MergedVodCatalog.Mode = MergedVodCatalog.Mode.MOVIES): MergedVodCatalog.MergedVod? {
        val d = inFlight[mode] ?: return null
        // isCompleted is also true for failed loads. A failure other than cancellation throws from
        // getCompleted and is mapped to null.
        if (!d.isCompleted || d.isCancelled) return null
        return try {
            d.getCompleted()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Awaits the cached load if there is one, otherwise starts a fresh load on
     * the IO dispatcher and caches it. A second concurrent caller waits on the
     * same Deferred instead of hitting the catalog fetch again.
     */
    suspend fun getOrLoad(
        ctx: Context,
        mode: MergedVodCatalog.Mode = MergedVodCatalog.Mode.MOVIES,
    ): MergedVodCatalog.MergedVod {
        // Any cached Deferred is reused, including a failed one. Its exception rethrows on every
        // call until invalidate().
        inFlight[mode]?.let { return it.await() }
        val app = ctx.applicationContext
        val deferred = scope.async(Dispatchers.IO) {
            MergedVodCatalog.load(app, mode)
        }
        // Stored before awaiting, so a later caller joins this load instead of starting another.
        inFlight[mode] = deferred
        return deferred.await()
    }

}
