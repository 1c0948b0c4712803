package com.obrivio.tv.ui.DVR

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import java.io.File

/**
 * Attached USB / external storage, for recording to a stick plugged into the
 * box. A USB volume is recorded to via its *app-specific* directory.
 */
object UsbStorage {

    data class Vol(
        val label: String,
        /** App-specific dir on the volume; recordings live in its /recordings sub-folder. */
        val dir: File,
        val freeBytes: Long,
        val totalBytes: Long,
    )

    /**
     * Removable external volumes currently *mounted*, other than the app's own
     * primary volume.
     */
    fun volumes(ctx: Context): List<Vol> {
        val dirs = runCatching { ctx.getExternalFilesDirs(null) }.getOrNull() ?: return emptyList()
        /**
         * When this is null, no entry is excluded as primary.
         */
        val primaryPath = runCatching { ctx.getExternalFilesDir(null)?.absolutePath }.getOrNull()
        return dirs.filterNotNull().mapNotNull { d ->
            if (d.absolutePath == primaryPath) return@mapNotNull null
            // If the removable check throws, the volume is treated as removable and kept.
            if (!runCatching { Environment.isExternalStorageRemovable(d) }.getOrDefault(true)) return@mapNotNull null
            // A failed state lookup never matches MEDIA_MOUNTED, so that volume is dropped.
            if (runCatching { Environment.getExternalStorageState(d) }.getOrDefault("") !=
                Environment.MEDIA_MOUNTED
            ) return@mapNotNull null
            // If StatFs fails, the volume is still listed, with free and total reported as 0.
            val stat = runCatching { StatFs(d.absolutePath) }.getOrNull()
            Vol(
                label = labelFor(ctx, d),
                dir = d,
                freeBytes = stat?.availableBytes ?: 0L,
                totalBytes = stat?.totalBytes ?: 0L,
            )
        }
    }

    /** True when at least one mounted USB volume is attached. */
    fun anyConnected(ctx: Context): Boolean = volumes(ctx).isNotEmpty()

    /** "Label · free" summary for the first detected USB drive, or null if none. */
    fun detailLine(ctx: Context): String? =
        volumes(ctx).firstOrNull()?.let { "${it.label} · ${fmtBytes(it.freeBytes)} free" }

    /**
     * The recording root folder on the first mounted USB volume (dir/recordings),
     * created if needed — or null when no USB volume is attached.
     */
    fun recordingRoot(ctx: Context): File? {
        val vol = volumes(ctx).firstOrNull() ?: return null
        val d = File(vol.dir, "recordings")
        d.mkdirs()
        return d
    }

    private fun labelFor(ctx: Context, appDir: File): String {
        // StorageManager.getStorageVolume(File) needs API 24.
        if (Build.VERSION.SDK_INT >= 24) {
            runCatching {
                val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                // This return leaves labelFor from inside the inline runCatching; a blank
                // description or any failure falls through to the default.
                sm.getStorageVolume(appDir)?.getDescription(ctx)?.takeIf { it.isNotBlank() }
                    ?.let { return it }
            }
        }
        return "USB drive"
    }

    fun fmtBytes(b: Long): String = when {
        // Units are 1024-based: 1610612736 bytes shows as "1.5 GB".
        b >= 1L shl 30 -> "%.1f GB".format(b / (1024.0 * 1024.0 * 1024.0))
        b >= 1L shl 20 -> "%.0f MB".format(b / (1024.0 * 1024.0))
        else -> "$b B"
    }
}
