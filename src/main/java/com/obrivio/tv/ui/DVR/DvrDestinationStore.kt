package com.obrivio.tv.ui.DVR

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

/**
 * Creates per-recording MediaStore destinations under Movies/HudsonTV/DVR
 * (API 29+) or the external video collection on older releases.
 */
object DvrDestinationStore {
    /**
     * Create a pending MediaStore output for a new recording and return its
     * content:// URI, or null when the provider refuses.
     */
    fun createMediaStoreRecordingUri(context: Context, channelTitle: String): Uri? {
        val app = context.applicationContext
        val ts = System.currentTimeMillis()
        // Keeps only ASCII letters, digits, space, "_" and "-", capped at 40 characters. For
        // example, "Fox News: Live!" becomes "Fox News Live". If nothing remains, "LiveTV" is
        // used.
        val safe = channelTitle.trim().ifBlank { "LiveTV" }
            .replace(Regex("[^a-zA-Z0-9 _-]"), "").take(40).trim().ifBlank { "LiveTV" }
        val name = "HudsonTV_${safe}_${ts}.ts"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp2t")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/HudsonTV/DVR")
                // While pending, the row stays hidden from other apps until finalizePending clears
                // the flag.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // VOLUME_EXTERNAL_PRIMARY exists only from API 29, which is why this branch is
            // version-gated.
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        // A thrown insert returns null, the same as the provider refusing.
        return runCatching { app.contentResolver.insert(collection, values) }.getOrNull()
    }

    /** Clear IS_PENDING so the provider publishes the row (no-op pre-Q). */
    fun finalizePending(context: Context, uri: Uri) {
        // Before Q no pending flag was set, so there is nothing to clear.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val values = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
        runCatching { context.applicationContext.contentResolver.update(uri, values, null, null) }
    }

    fun delete(context: Context, uri: Uri) {
        runCatching { context.applicationContext.contentResolver.delete(uri, null, null) }
    }

    /**
     * Indexed file size for a (pending or finalized) recording entry;
     * null when the provider doesn't report SIZE.
     */
    fun resolveSizeBytes(context: Context, uri: Uri): Long? =
        runCatching {
            context.applicationContext.contentResolver.query(
                uri, arrayOf(MediaStore.Video.Media.SIZE), null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A missing SIZE column or an empty cursor yields null rather than 0.
                    cursor.getColumnIndex(MediaStore.Video.Media.SIZE)
                        .takeIf { it >= 0 }?.let { cursor.getLong(it) }
                } else null
            }
        }.getOrNull()
}
