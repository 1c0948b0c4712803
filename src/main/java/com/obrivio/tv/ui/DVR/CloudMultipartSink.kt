package com.obrivio.tv.ui.DVR

import android.content.Context

import com.obrivio.tv.admin.R2Helper

import java.util.Collections

import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue

/**
 * Streams a recording straight into a cloud (R2) multipart upload. Bytes are collected
 * into an 8 MB part buffer; each full part is copied and handed to a bounded queue.
 *
 * Completed parts are uploaded by a DEDICATED background worker so write(...) does not
 * wait on an R2 round-trip. The bounded queue provides backpressure — if the upload
 * can't keep up, write blocks until the worker takes a queued part.
 */
class CloudMultipartSink(
    private val context: Context,
    val key: String,
    private val uploadId: String,
    private val hh: String,
    private val id: String,
    private val ext: String,
    private val meta: DvrMeta?,
    private val title: String,
    private val startedAtMs: Long,
) : OutputStream() {

    private val PART = 8 * 1024 * 1024 // part size
    private val partBuf = ByteArray(PART)
    private var fill = 0
    private val parts = Collections.synchronizedList(mutableListOf<Pair<Int, String>>())
    @Volatile private var failed = false
    var totalBytes: Long = 0L
        private set

    // Bounded hand-off queue + a single dedicated uploader thread. write()
    // only copies the part into a fresh array and enqueues it — it never waits on R2.
    private val POISON = ByteArray(0)
    /**
     * put blocks once six parts wait here, so up to 64 MB can be held: six queued parts, one being
     * uploaded and partBuf, at 8 MB each.
     */
    private val queue = LinkedBlockingQueue<ByteArray>(6) // up to 6 parts (~48 MB) queued
    private val worker = Thread({
        var n = 1
        try {
            while (true) {
                val part = queue.take()
                // Compared by identity, so only the sentinel stops the loop and not some other
                // empty array.
                if (part === POISON) break
                if (failed) continue // a prior part already failed; just drain
                val etag = R2Helper.uploadPart(key, uploadId, n, part)
                // On a null etag n is not advanced, and every later part is taken off the queue
                // without being uploaded, so a blocked put() still returns.
                if (etag == null) { failed = true; continue }
                parts.add(n to etag)
                n++
            }
        } catch (_: InterruptedException) { }
    }, "cloud-mpu-${id.take(8)}").apply { isDaemon = true; start() }

    override fun write(b: Int) { if (failed) return; partBuf[fill++] = b.toByte(); totalBytes++; if (fill == PART) submitPart() }

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (failed || len <= 0) return
        var o = off; var remaining = len
        while (remaining > 0) {
            if (failed) return
            val space = PART - fill
            // One call can span several parts. For example, 20 MB written into an empty buffer
            // submits two 8 MB parts and leaves 4 MB buffered.
            val take = if (remaining < space) remaining else space
            System.arraycopy(b, o, partBuf, fill, take)
            fill += take; o += take; remaining -= take; totalBytes += take
            if (fill == PART) submitPart()
        }
    }

    /** Hand the current part buffer off to the uploader thread and start a fresh one.
     *  The enqueued part is a COPY, so partBuf can be safely reused immediately. */
    private fun submitPart() {
        val part = partBuf.copyOf(fill)
        fill = 0
        // Restores the interrupt flag. Marking the sink failed makes later writes no-ops and makes
        // finish() abort.
        try { queue.put(part) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); failed = true }
    }

    override fun flush() { }

    /**
     * Does nothing, so only finish() or abort() ends the upload.
     */
    override fun close() { }

    /** Queue the final short part (if buffered), wait for the uploader, then complete the
     *  upload. Null if any part (or the completion) failed, in which case the multipart upload
     *  is aborted. `endedAtMs` is used as the finish time when positive, otherwise the current
     *  time is used. */
    fun finish(endedAtMs: Long): CloudUploader.CloudRec? {
        if (!failed && fill > 0) submitPart()
        runCatching { queue.put(POISON) }
        runCatching { worker.join(120_000) }
        if (worker.isAlive) failed = true
        // An empty list means no part was uploaded, for example when nothing was written.
        if (failed || parts.isEmpty()) {
            runCatching { R2Helper.abortMultipart(key, uploadId) }
            return null
        }
        // Part numbers go to completion in ascending order.
        val sorted = parts.sortedBy { it.first }
        if (!R2Helper.completeMultipart(key, uploadId, sorted)) {
            runCatching { R2Helper.abortMultipart(key, uploadId) }
            return null
        }
        // If endedAtMs is 0 or negative, the wall clock is used.
        val now = endedAtMs.takeIf { it > 0L } ?: System.currentTimeMillis()
        val rec = CloudUploader.CloudRec(
            id = id, key = key, ext = ext, sizeBytes = totalBytes,
            channel = meta?.channel.orEmpty(),
            title = meta?.title.orEmpty().ifBlank { title },
            episode = meta?.episode.orEmpty(),
            description = meta?.description.orEmpty(),
            category = meta?.category.orEmpty(),
            startMs = meta?.startMs ?: 0L, endMs = meta?.endMs ?: 0L,
            startedAtMs = startedAtMs, endedAtMs = now, recordedAt = now,
            logo = meta?.logo.orEmpty(),
        )
        CloudUploader.registerCloudRec(context, hh, rec)
        return rec
    }

    /** Best-effort abort (recording stopped/died before completion). */
    fun abort() {
        // Set before the sentinel so the worker drains queued parts instead of uploading them.
        failed = true
        runCatching { queue.put(POISON) }
        runCatching { worker.join(5_000) } // best-effort; bounded wait
        runCatching { R2Helper.abortMultipart(key, uploadId) }
    }
}
