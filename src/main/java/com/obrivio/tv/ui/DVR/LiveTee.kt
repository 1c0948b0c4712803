package com.obrivio.tv.ui.DVR

import java.io.OutputStream

/**
 * A copy-sink that tees stream bytes to an [OutputStream] while one is attached,
 * keyed by the stream URL (without its query string).
 */
object LiveTee {
    @Volatile private var sink: OutputStream? = null
    @Volatile var activeUrl: String? = null
        private set
    @Volatile var bytesWritten: Long = 0L
        private set

    /** True while a sink is attached. */
    fun isActive(): Boolean = sink != null

    @Synchronized
    fun start(out: OutputStream, url: String) {
        // Any previous sink is flushed and closed before it is replaced.
        stop()
        sink = out
        activeUrl = urlKey(url)
        // The counter is reset only here, so it stays readable after stop or detach.
        bytesWritten = 0L
    }

    @Synchronized
    fun stop() {
        runCatching { sink?.flush() }
        runCatching { sink?.close() }
        sink = null
        activeUrl = null
    }

    /**
     * Hands the stream off to the caller: flushes it, forgets the URL, and returns the
     * still-open [OutputStream] so the caller can finish and close it.
     */
    @Synchronized
    fun detach(): OutputStream? {
        val out = sink
        runCatching { out?.flush() }
        // The stream is not closed; closing it is now the caller's job.
        sink = null
        activeUrl = null
        return out
    }

    /**
     * The query string is ignored, so the same path with different tokens still matches.
     */
    fun matches(uri: String): Boolean = activeUrl == urlKey(uri)

    fun write(b: ByteArray, off: Int, len: Int) {
        if (len <= 0) return
        synchronized(this) {
            val out = sink ?: return
            try {
                out.write(b, off, len)
                bytesWritten += len.toLong()
            } catch (_: Throwable) {
                runCatching { out.close() }
                sink = null
                activeUrl = null
            }
        }
    }

    private fun urlKey(u: String) = u.substringBefore('?').trim()
}
