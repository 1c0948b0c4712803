package com.obrivio.tv.ui.DVR

import android.app.ActivityManager
import android.content.Context
import java.io.IOException
import java.io.OutputStream
import kotlin.math.min

/**
 * Keeps the most recent bytes of the currently-played stream so that when a
 * recording starts a short lead-in can be written before the live bytes.
 *
 * State resets automatically when the player opens a new URL, so the buffer
 * always refers to the current channel.
 *
 * The ring holds 8 MB on low-RAM devices (or devices with at most 1.5 GB of
 * RAM) and 24 MB otherwise. It stays disabled until [configure] is called.
 */
object PreCaptureRing {

    // Allocated lazily on the first append() call.
    private var buf: ByteArray? = null
    private var head: Int = 0
    private var size: Int = 0
    private var cap: Int = 0
    private var urlKey: String? = null

    /** Initialise the ring size based on device RAM. */
    @Synchronized
    fun configure(ctx: Context) {
        // The first call fixes the size; later calls, whatever the Context, change nothing.
        if (cap > 0) return // already configured
        // Any failure while querying memory falls back to the small ring.
        val isLowRam = runCatching {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.isLowRamDevice || run {
                val mi = ActivityManager.MemoryInfo()
                am.getMemoryInfo(mi)
                // 1,610,612,736 bytes is 1.5 GiB; a reported totalMem of 0 does not count as low
                // RAM here.
                mi.totalMem in 1L..1_610_612_736L
            }
        }.getOrElse { true }
        cap = if (isLowRam) 8 * 1024 * 1024 else 24 * 1024 * 1024
    }

    @Synchronized
    fun onOpen(url: String) {
        // Only the part before '?' names the stream, so a changed query string keeps the buffered
        // bytes.
        val key = url.substringBefore('?').trim()
        if (key != urlKey) {
            urlKey = key
            head = 0
            size = 0
            // The allocated buffer is kept; only the positions are reset.
        }
    }

    @Synchronized
    fun append(b: ByteArray, off: Int, len: Int) {
        // While cap is 0 nothing is stored, which also keeps the modulo below from dividing by
        // zero.
        if (cap <= 0 || len <= 0) return
        if (buf == null) buf = ByteArray(cap)   // lazy-allocate on first use
        val arr = buf!!
        // If the incoming chunk is larger than the whole ring, we only keep
        // the tail of it — shift off/len before the per-slot branches so they
        // work on an already-clamped chunk and can't write past the ring end.
        var off = off
        var len = len
        if (len > cap) {
            off += (len - cap)
            len = cap
        }
        // Example: cap 8, head 6, len 5: slots 6–7 fill, head wraps to 0, then 3 bytes go to slots
        // 0–2 and head ends at 3.
        val firstPart = min(len, cap - head)
        System.arraycopy(b, off, arr, head, firstPart)
        head = (head + firstPart) % cap
        if (len > firstPart) {
            val rem = len - firstPart
            System.arraycopy(b, off + firstPart, arr, 0, rem)
            head = rem
        }
        size = (size + len).coerceAtMost(cap)
    }

    /**
     * Copies the buffered pre-context into [out] if it belongs to [url].
     * Returns the number of bytes written.
     */
    @Synchronized
    @Throws(IOException::class)
    fun drainFor(url: String, out: OutputStream): Long {
        val arr = buf ?: return 0  // buffer never allocated → nothing to drain
        if (size <= 0) return 0
        if (url.substringBefore('?').trim() != urlKey) return 0
        // The oldest byte is size slots behind head. With cap 8, head 3 and size 8, the drain
        // starts at 3, writes 5 bytes, then 3 from slot 0.
        val startIdx = (head - size + cap) % cap
        var written = 0L
        // Write in at most two contiguous chunks (ring wrap)
        if (startIdx + size <= cap) {
            out.write(arr, startIdx, size)
            written = size.toLong()
        } else {
            val firstLen = cap - startIdx
            out.write(arr, startIdx, firstLen)
            val secondLen = size - firstLen
            out.write(arr, 0, secondLen)
            written = size.toLong()
        }
        return written
    }
}
