package com.obrivio.tv.ui.DVR

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object DvrPosters {
    private fun dir(ctx: Context) = File(ctx.filesDir, "dvr_posters").apply { runCatching { mkdirs() } }

    /** Cloud recordings keyed by recording id. */
    fun cloud(ctx: Context, recId: String) = File(dir(ctx), "$recId.jpg")
    /** Local recordings keyed by the recording file itself. */
    fun local(recordingFile: File) = File(recordingFile.absolutePath + ".jpg")

    /** Path of a recording's poster, or null if the item has neither a cloud record nor a file. */
    fun posterFor(ctx: Context, item: DvrRecording): File? = when {
        item.isCloud && item.cloudRec != null -> cloud(ctx, item.cloudRec.id)
        item.file != null -> local(item.file)
        else -> null
    }

    /** Save a grabbed frame as a JPEG at most 480 px wide; returns true on success. */
    fun save(src: Bitmap, dst: File): Boolean = runCatching {
        val w = 480
        // Guards the division below against a zero width.
        val srcW = src.width.coerceAtLeast(1)
        val scaled = if (srcW > w) {
            // Keeps the aspect ratio, so a 1920x1080 frame becomes 480x270. Height never drops
            // below 1.
            val h = (src.height * w.toFloat() / srcW).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(src, w, h, true)
        } else src
        dst.parentFile?.let { runCatching { it.mkdirs() } }
        FileOutputStream(dst).use { scaled.compress(Bitmap.CompressFormat.JPEG, 82, it) }
        // Only the scaled copy is recycled, and the caller's bitmap is left alone.
        if (scaled !== src) runCatching { scaled.recycle() }
        // An empty file counts as failure.
        dst.exists() && dst.length() > 0
    }.getOrDefault(false)
}
