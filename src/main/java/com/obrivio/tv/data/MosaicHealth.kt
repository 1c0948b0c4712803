package com.obrivio.tv.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Stream health check.
 *
 * Probes live streams and tells a real stream response apart from a
 * dead/black/placeholder response.
 *
 *  - Every probe is isolated (try/catch) and bounded by a short timeout. The
 *    verdict comes from the HTTP response code, the content-type, the final
 *    (post-redirect) URL and a short peek at the body. Anything that fails or
 *    doesn't look like a stream is treated as dead.
 *  - Results land in a shared map that callers consult later.
 */
object MosaicHealth {

    private const val TTL_MS = 120_000L   // re-probe a stream after 2 min

    private val healthy = ConcurrentHashMap<String, Boolean>()   // streamId → alive?
    private val checkedAt = ConcurrentHashMap<String, Long>()

    /** Cached verdict. null = unknown (not yet probed). */
    fun status(streamId: String): Boolean? = healthy[streamId]

    /** True only when we have POSITIVE evidence this stream is dead. */
    fun isDead(streamId: String): Boolean = healthy[streamId] == false

    /** Probes every candidate whose last check is older than [TTL_MS]. */
    fun probe(context: Context, channels: List<XtreamChannel>, liveUrl: (XtreamChannel) -> String) {
        val now = System.currentTimeMillis()
        for (c in channels) {
            val previous = checkedAt[c.streamId] ?: 0L
            if (now - previous < TTL_MS) continue
            val url = try { liveUrl(c) } catch (_: Throwable) { "" }
            val alive = url.isNotBlank() && probeUrl(url)
            healthy[c.streamId] = alive
            checkedAt[c.streamId] = now
        }
    }

    private fun probeUrl(url: String): Boolean {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 6000
                readTimeout = 6000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "HudsonTV")
                setRequestProperty("Range", "bytes=0-2048")   // tiny read
            }
            val code = conn.responseCode
            val ctype = conn.contentType.orEmpty().lowercase(Locale.ROOT)
            val finalUrl = conn.url.toString().lowercase(Locale.ROOT)
            // A small peek lets us catch redirect-to-placeholder HTML and
            // not-available renditions that return 200 with a short body.
            val peek = try {
                conn.inputStream.use { stream -> String(stream.readNBytesCompat(2048), Charsets.UTF_8) }
                    .lowercase(Locale.ROOT)
            } catch (_: Throwable) { "" }
            conn.disconnect()
            val httpOk = code in 200..299
            val realStream = ctype.startsWith("video/") ||
                ctype.contains("mpegurl") || ctype.contains("octet-stream")
            // Redirected off the stream to a placeholder/notice asset
            // (e.g. 200 OK → /black.ts or similar path).
            val placeholderMarkers = listOf("black.ts", "/black", "no_signal",
                "offline", "not_available", "comingsoon")
            val placeholder = placeholderMarkers.any { finalUrl.contains(it) || peek.contains(it) }
            httpOk && realStream && !placeholder
        } catch (_: Throwable) {
            false   // unreachable → dead (TTL re-checks later)
        }
    }

    // Reads up to n bytes; returns fewer if the stream ends first.
    private fun java.io.InputStream.readNBytesCompat(n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = read(buf, off, n - off)
            if (r < 0) break
            off += r
        }
        return if (off == n) buf else buf.copyOf(off)
    }
}
