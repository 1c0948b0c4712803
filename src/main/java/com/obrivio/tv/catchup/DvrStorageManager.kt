package com.obrivio.tv.catchup

import android.content.Context
import android.content.SharedPreferences

import com.obrivio.tv.data.StorageHousekeeper
import com.obrivio.tv.ui.DVR.DvrRecordingCatalog
import com.obrivio.tv.ui.DVR.DvrResumeJournal
import com.obrivio.tv.ui.DVR.DvrStateStore
import com.obrivio.tv.ui.DVR.DvrStorage

/**
 * DVR storage cap + near-full warnings, scoped to the app's own recordings.
 *
 *  - A user-set cap (default 4 GB) over catalog bytes.
 *  - [pruneToCap] deletes the OLDEST *non-protected* recordings via
 *    DvrStorage.delete and drops them from the catalog.
 *  - [nearFull] reports when the cap or the device is close to full.
 */
object DvrStorageManager {
    /**
     * Bumping this name starts from empty prefs, so every user falls back to DEFAULT_CAP_GB.
     */
    private const val PREFS = "hudson_dvr_storage_v1"
    private const val KEY_CAP_GB = "cap_gb"
    const val DEFAULT_CAP_GB = 4L
    private const val GB = 1024L * 1024L * 1024L
    val CAP_OPTIONS = longArrayOf(2, 4, 8, 16, 32)

    fun capGb(ctx: Context): Long =
        prefs(ctx).getLong(KEY_CAP_GB, DEFAULT_CAP_GB)

    fun setCapGb(ctx: Context, gb: Long) {
        // Stored caps are clamped to 1..256 GB, so values outside CAP_OPTIONS are still accepted.
        prefs(ctx).edit().putLong(KEY_CAP_GB, gb.coerceIn(1L, 256L)).apply()
    }

    fun capBytes(ctx: Context): Long = capGb(ctx) * GB

    /** Total bytes the catalog thinks are recorded (sum of sizeBytes). */
    fun usedBytes(ctx: Context): Long =
        DvrRecordingCatalog.get(ctx).sumOf { it.sizeBytes.coerceAtLeast(0L) }

    private val deviceFloorBytes = 700L * 1024 * 1024

    /** Free bytes left on the device partition holding app storage. */
    fun deviceFreeBytes(ctx: Context): Long =
        StorageHousekeeper.freeBytes(ctx)

    /** True when the catalog is within ~8% of the cap, OR the device itself
     *  runs below [deviceFloorBytes] plus 300 MB free. */
    fun nearFull(ctx: Context): Boolean {
        // Cap check: at 4 GB the threshold is 4 GB * 92 / 100, about 3.68 GB. Device check: below
        // 700 + 300 = 1000 MB free.
        return usedBytes(ctx) >= capBytes(ctx) * 92 / 100 ||
            deviceFreeBytes(ctx) < deviceFloorBytes + 300L * 1024 * 1024
    }

    fun deviceCriticallyLow(ctx: Context): Boolean = deviceFreeBytes(ctx) < deviceFloorBytes

    /** Prune the OLDEST non-protected recordings until the remaining prunable
     *  bytes are under the cap AND the device free space is back above the floor.
     *  Never touches in-progress or pending-resume recordings. Bounded by a hard
     *  iteration cap as a safety net. */
    fun pruneToCap(ctx: Context) {
        val cap = capBytes(ctx)
        // Exempt in-progress recordings and pending resumes.
        val exempt: Set<String> = buildSet {
            // Each source is read on its own, so if one throws, the other's ids are still exempt.
            runCatching { DvrStateStore.activeRecordings(ctx).forEach { add(it.id) } }
            runCatching { addAll(DvrResumeJournal.pendingIds(ctx)) }
        }
        // Oldest first, so removeAt(0) always takes the oldest remaining candidate.
        val items = DvrRecordingCatalog.get(ctx).sortedBy { it.startedAtMs }
            .filter { it.id !in exempt && !it.protected }.toMutableList()
        // Bytes held by the candidates not yet pruned.
        fun used(): Long = items.sumOf { it.sizeBytes.coerceAtLeast(0L) }
        var guard = 0
        // Pruning continues while the device is under the floor, even when already under the cap.
        while (items.isNotEmpty() && guard < 500 &&
            (used() > cap || deviceFreeBytes(ctx) < deviceFloorBytes)) {
            // The victim leaves the list even if its delete throws, so used() always shrinks and
            // the loop ends.
            val victim = items.removeAt(0)
            runCatching { DvrStorage.delete(victim) }
            // Runs even when the file delete failed.
            runCatching { DvrRecordingCatalog.remove(ctx, victim.id) }
            guard += 1
        }
    }

    fun fmtBytes(b: Long): String {
        if (b <= 0) return "0 MB"
        val mb = b.toDouble() / (1024.0 * 1024.0)
        // For example, 1536 MB gives "1.5 GB" and 512 MB gives "512 MB".
        return if (mb >= 1024.0) "%.1f GB".format(mb / 1024.0) else "%.0f MB".format(mb)
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
