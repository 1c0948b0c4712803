package com.obrivio.tv.watchparty

import android.util.Base64
import android.util.Log

import fi.iki.elonen.NanoHTTPD

import java.net.URL
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Embedded HTTP proxy that lets the mirror client (viewer) play the same stream
 * as the host.
 *
 * Routes:
 *   GET /stream.m3u8?v={base64_variant_url}  → fetch + rewrite that playlist (segment URLs → /seg)
 *   GET /stream.m3u8                          → fetch + rewrite the current stream's playlist (variant URLs walked back into /stream.m3u8)
 *   GET /seg?u={base64_segment_url}           → stream segment bytes from CDN to client
 *   GET /vod                                  → stream MP4 bytes of the current stream (for movie/VOD mode)
 *
 * The v and u parameters are taken only for URLs this proxy itself wrote into a playlist it served.
 */
class WatchPartyProxyServer(port: Int) : NanoHTTPD(port) {

    companion object {
        private const val TAG = "WpProxy"
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    // URL the host is currently streaming.
    // Viewer fetches /stream.m3u8 (no params) to start and /stream.m3u8?v=<b64> for variant.
    @Volatile var streamUrl: String? = null

    // URLs written into the served playlists: the only ones /stream.m3u8?v= and /seg?u= fetch.
    private val issuedUrls = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    @JvmName("assignStreamUrl")
    fun setStreamUrl(url: String?) {
        streamUrl = url
    }

    // ── Router ────────────────────────────────────────────────────────────────

    override fun serve(session: IHTTPSession): Response {
        val uri    = session.uri ?: "/"
        val params = session.parms ?: emptyMap<String, String>()

        return when (uri) {
            "/stream.m3u8" -> {
                val v = params["v"]
                val actualUrl = if (v != null) decodeUrl(v) ?: return err(400, "Bad variant URL")
                               else streamUrl ?: return err(503, "No stream active")
                servePlaylist(actualUrl)
            }
            "/seg" -> {
                val url = decodeUrl(params["u"]) ?: return err(400, "Missing segment URL")
                serveSegment(url)
            }
            "/vod" -> {
                val url = streamUrl ?: return err(503, "No stream active")
                serveVod(url, session.headers)
            }
            else -> err(404, "Not found: $uri")
        }
    }

    // ── Playlist serving ──────────────────────────────────────────────────────

    private fun servePlaylist(fetchUrl: String): Response {
        Log.d(TAG, "Fetch playlist: $fetchUrl")
        return try {
            http.newCall(Request.Builder().url(fetchUrl).build()).execute().use { resp ->
                if (!resp.isSuccessful) return err(resp.code, "Provider returned ${resp.code}")
                var text = resp.body?.string() ?: ""

                // Decide: master, variant, or neither
                text = when {
                    isMasterPlaylist(text) -> rewriteMaster(text, fetchUrl)
                    isMediaPlaylist(text)  -> rewriteMedia(text, fetchUrl)
                    else -> text
                }

                newFixedLengthResponse(
                    Response.Status.OK,
                    "application/x-mpegURL",
                    text
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Playlist fetch failed: ${e.message}")
            err(502, "Proxy error: ${e.message}")
        }
    }

    // Master playlist: variant URLs → /stream.m3u8?v=<b64>  (walked back into servePlaylist)
    private fun rewriteMaster(content: String, baseUrl: String): String {
        val sb = StringBuilder()
        for (line in content.lines()) {
            if (line.startsWith("#EXT-X-MEDIA")) {
                sb.appendLine(line.replace(Regex("""URI="([^"]+)"""")) { m ->
                    "URI=\"/stream.m3u8?v=${encodeUrl(resolveUrl(baseUrl, m.groupValues[1]))}\""
                })
                continue
            }
            if (line.isBlank() || line.startsWith("#")) {
                sb.appendLine(line)
                continue
            }
            val abs = resolveUrl(baseUrl, line)
            sb.appendLine("/stream.m3u8?v=${encodeUrl(abs)}")
        }
        return sb.toString().trimEnd()
    }

    // Media playlist (variant): .ts segment URLs → /seg?u=<b64>
    //                           encryption key lines also routed through /seg
    private fun rewriteMedia(content: String, baseUrl: String): String {
        val sb = StringBuilder()
        for (line in content.lines()) {
            if (line.isBlank()) { sb.appendLine(); continue }

            if (line.startsWith("#EXT-X-KEY") || line.startsWith("#EXT-X-MAP")) {
                // Rewrite the URI= in the key or map tag
                val rewritten = line.replace(Regex("""URI="([^"]+)"""")) { m ->
                    val abs = resolveUrl(baseUrl, m.groupValues[1])
                    "URI=\"/seg?u=${encodeUrl(abs)}\""
                }
                sb.appendLine(rewritten)
                continue
            }

            if (line.startsWith("#")) {
                sb.appendLine(line)
                continue
            }

            // Segment URL
            val abs = resolveUrl(baseUrl, line)
            // Check if it's another playlist or segment
            if (line.endsWith(".m3u8") || line.contains(".m3u8?")) {
                sb.appendLine("/stream.m3u8?v=${encodeUrl(abs)}")
            } else {
                sb.appendLine("/seg?u=${encodeUrl(abs)}")
            }
        }
        return sb.toString().trimEnd()
    }

    // ── Segment serving ───────────────────────────────────────────────────────

    private fun serveSegment(segUrl: String): Response {
        Log.d(TAG, "Fetch segment: $segUrl")
        return try {
            val resp = http.newCall(Request.Builder().url(segUrl).build()).execute()
            if (!resp.isSuccessful) { resp.close(); return err(resp.code, "Provider segment ${resp.code}") }

            val contentType = resp.header("Content-Type") ?: "video/MP2T"
            val inputStream = resp.body?.byteStream() ?: run { resp.close(); return err(502, "Empty segment") }

            // Use chunked so we don't buffer the whole segment
            newChunkedResponse(Response.Status.OK, contentType, inputStream)
        } catch (e: Exception) {
            Log.e(TAG, "Segment fetch failed: ${e.message}")
            err(502, "Segment error: ${e.message}")
        }
    }

    // ── VOD (MP4) serving ─────────────────────────────────────────────────────

    private fun serveVod(vodUrl: String, requestHeaders: Map<String, String>): Response {
        Log.d(TAG, "Fetch VOD: $vodUrl")
        return try {
            val rb = Request.Builder().url(vodUrl)
            // Forward Range header so viewer can seek
            requestHeaders["range"]?.let { rb.header("Range", it) }
            val resp = http.newCall(rb.build()).execute()
            if (!resp.isSuccessful) { resp.close(); return err(resp.code, "Provider VOD ${resp.code}") }
            val body = resp.body?.byteStream() ?: run { resp.close(); return err(502, "Empty VOD") }
            val ct   = resp.header("Content-Type") ?: "video/mp4"
            val status = if (resp.code == 206) Response.Status.PARTIAL_CONTENT else Response.Status.OK
            val len = resp.body?.contentLength() ?: -1L
            val out = if (len >= 0) newFixedLengthResponse(status, ct, body, len) else newChunkedResponse(status, ct, body)
            resp.header("Content-Range")?.let { out.addHeader("Content-Range", it) }
            resp.header("Accept-Ranges")?.let { out.addHeader("Accept-Ranges", it) }
            out
        } catch (e: Exception) {
            Log.e(TAG, "VOD fetch failed: ${e.message}")
            err(502, "VOD error: ${e.message}")
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun isMasterPlaylist(content: String) =
        content.contains("#EXT-X-STREAM-INF") || content.contains("#EXT-X-MEDIA:")

    private fun isMediaPlaylist(content: String) =
        content.contains("#EXTINF") || content.contains("#EXT-X-TARGETDURATION")

    private fun resolveUrl(baseUrl: String, relative: String): String {
        if (relative.startsWith("http://") || relative.startsWith("https://")) return relative
        return try {
            val base = URL(baseUrl)
            URL(base, relative).toString()
        } catch (_: Throwable) { relative }
    }

    private fun encodeUrl(url: String): String {
        issuedUrls.add(url)
        return Base64.encodeToString(url.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
    }

    private fun decodeUrl(encoded: String?): String? {
        if (encoded == null) return null
        return try {
            String(Base64.decode(encoded, Base64.URL_SAFE)).takeIf { it in issuedUrls }
        } catch (_: Throwable) { null }
    }

    private fun err(code: Int, message: String): Response {
        val status: Response.IStatus = when (code) {
            400 -> Response.Status.BAD_REQUEST
            404 -> Response.Status.NOT_FOUND
            503 -> Response.Status.SERVICE_UNAVAILABLE
            else -> Response.Status.lookup(code) ?: object : Response.IStatus {
                override fun getDescription() = "$code Error"
                override fun getRequestStatus() = code
            }
        }
        Log.w(TAG, "Error $code: $message")
        return newFixedLengthResponse(status, "text/plain", message)
    }
}
