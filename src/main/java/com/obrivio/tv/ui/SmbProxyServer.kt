/*
 * Serves files from SMB shares over plain HTTP on the loopback interface, so a local player can
 * fetch them by URL. A request to /smb carries the SMB URL base64url-encoded in parameter u; serve
 * decodes it, parses it with SmbUrl.parse, builds a CIFS context and checks that the target exists
 * and is not a directory. It then answers with the whole file, a single byte range picked by
 * parseRange, or a chunked stream when the length is unknown. Each body is read through an
 * SmbRandomAccessFile wrapped in an InputStream whose close also closes the file. SmbException
 * becomes 401 and any other throwable becomes 500.
 */
package com.obrivio.tv.ui

import fi.iki.elonen.NanoHTTPD
import java.io.InputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import jcifs.CIFSContext
import jcifs.context.SingletonContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import jcifs.smb.SmbRandomAccessFile
import kotlin.math.min

class SmbProxyServer(port: Int) : NanoHTTPD("127.0.0.1", port) {

    /**
     * Reads the port the server socket is bound to, so the value is meaningful only after the
     * server has started.
     */
    fun baseUrl(): String = "http://127.0.0.1:$listeningPort"

    override fun serve(session: IHTTPSession): Response {
        try {
            if (session.method != Method.GET && session.method != Method.HEAD) {
                return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Only GET/HEAD")
            }

            // /smb?u=<base64url-of-smb-url>
            if (session.uri != "/smb") {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found")
            }

            // Only the first value of u is used; an absent parameter becomes an empty string and
            // is rejected as blank.
            val uParam = session.parameters["u"]?.firstOrNull().orEmpty()
            if (uParam.isBlank()) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing u")
            }

            // A null result means u was not valid base64url, and the request gets a 400.
            val decoded = decodeUrlSafeBase64(uParam)
                ?: return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Bad u")

            val smb = SmbUrl.parse(decoded)
                ?: return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Bad smb url")

            // A new context is built on every request, so the credentials come from the URL of
            // that request alone.
            val ctx = buildCifsContext(smb)
            val smbPath = smb.toSmbFilePath()
            val smbFile = SmbFile(smbPath, ctx)

            // exists(), isDirectory and the reads below can throw SmbException, which the catch at
            // the end answers with 401.
            if (!smbFile.exists()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found")
            }
            if (smbFile.isDirectory) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Is a directory")
            }

            // Length falls back to -1 when it cannot be read
            val length = runCatching { smbFile.length() }.getOrDefault(-1L)

            // If length cannot be determined, stream the whole file
            if (length <= 0L) {
                // Both an unreadable length (-1) and a zero-length file take this path, since
                // neither gives a usable size for Range handling.
                return streamWholeFileNoLength(session, smbFile)
            }

            val rangeHeader = session.headers["range"] ?: session.headers["Range"]
            if (rangeHeader.isNullOrBlank()) {
                // Full stream (but still set accept-ranges)
                return if (session.method == Method.HEAD) {
                    // HEAD reports the size without opening the file.
                    newFixedLengthResponse(Response.Status.OK, guessMime(smbPath), "").apply {
                        addHeader("Accept-Ranges", "bytes")
                        addHeader("Content-Length", length.toString())
                        addHeader("Connection", "close")
                    }
                } else {
                    // The file handle is released only when the wrapping stream is closed.
                    val raf = SmbRandomAccessFile(smbFile, "r")
                    val inStream = object : InputStream() {
                        override fun read(): Int = raf.read()
                        override fun read(b: ByteArray, off: Int, len: Int): Int = raf.read(b, off, len)
                        override fun close() { runCatching { raf.close() } }
                    }
                    newFixedLengthResponse(Response.Status.OK, guessMime(smbPath), inStream, length).apply {
                        addHeader("Accept-Ranges", "bytes")
                        addHeader("Content-Length", length.toString())
                        addHeader("Connection", "close")
                    }
                }
            }

            // A null range gets a 416 response, for example "bytes=2000-" on a 1000-byte file, or
            // any multi-range list.
            val (start, end) = parseRange(rangeHeader, length)
                ?: return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "Bad range").apply {
                    addHeader("Accept-Ranges", "bytes")
                    addHeader("Content-Range", "bytes */$length")
                }

            // Both ends are inclusive, so "bytes=0-499" gives 500 bytes.
            val contentLen = (end - start + 1L).coerceAtLeast(0L)

            return if (session.method == Method.HEAD) {
                newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "video/*", "").apply {
                    addHeader("Accept-Ranges", "bytes")
                    addHeader("Content-Length", contentLen.toString())
                    addHeader("Content-Range", "bytes $start-$end/$length")
                    addHeader("Connection", "close")
                }
            } else {
                val raf = SmbRandomAccessFile(smbFile, "r")
                // Positions the file at the first requested byte, so reading starts at start
                // rather than at offset 0.
                raf.seek(start)

                // Stops after contentLen bytes so only the requested range is sent
                val inStream = object : InputStream() {
                    // Counts down the bytes still owed, so reads stop exactly at end even though
                    // the file continues.
                    private var remaining = contentLen
                    override fun read(): Int {
                        if (remaining <= 0) return -1
                        val v = raf.read()
                        if (v >= 0) remaining -= 1
                        if (v < 0) close()
                        return v
                    }
                    override fun read(b: ByteArray, off: Int, readLen: Int): Int {
                        if (remaining <= 0) return -1
                        // Caps each read at what is left; with 300 bytes remaining and an
                        // 8192-byte buffer, only 300 are requested.
                        val toRead = min(readLen.toLong(), remaining).toInt()
                        val n = raf.read(b, off, toRead)
                        if (n > 0) remaining -= n.toLong()
                        // Closes the file as soon as SMB reports end of file.
                        if (n < 0) close()
                        return n
                    }
                    override fun close() { runCatching { raf.close() } }
                }

                newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, guessMime(smbPath), inStream, contentLen).apply {
                    addHeader("Accept-Ranges", "bytes")
                    addHeader("Content-Length", contentLen.toString())
                    addHeader("Content-Range", "bytes $start-$end/$length")
                    addHeader("Connection", "close")
                }
            }

        } catch (e: SmbException) {
            // Every SmbException is reported as 401, together with its message.
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "SMB auth failed: ${e.message}")
        } catch (e: Throwable) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Proxy error: ${e.message}")
        }
    }

    /**
     * HEAD sends no Content-Length, while GET uses chunked transfer because the total size is not
     * known.
     */
    private fun streamWholeFileNoLength(session: IHTTPSession, smbFile: SmbFile): Response {
        // We can still support chunked streaming without Content-Length.
        // No Range support possible here (no length).
        return if (session.method == Method.HEAD) {
            newFixedLengthResponse(Response.Status.OK, "video/*", "").apply {
                addHeader("Accept-Ranges", "bytes")
                addHeader("Connection", "close")
            }
        } else {
            val raf = SmbRandomAccessFile(smbFile, "r")
            val inStream = object : InputStream() {
                override fun read(): Int = raf.read()
                override fun read(b: ByteArray, off: Int, len: Int): Int = raf.read(b, off, len)
                override fun close() { runCatching { raf.close() } }
            }
            // The MIME type comes from the SmbFile's own path rather than from the decoded URL.
            newChunkedResponse(Response.Status.OK, guessMime(smbFile.path), inStream).apply {
                addHeader("Accept-Ranges", "bytes")
                addHeader("Connection", "close")
            }
        }
    }

    /**
     * Attaches NTLM credentials only when the URL has a non-blank username; a null password
     * becomes an empty string. Otherwise it uses the shared singleton context as it is.
     */
    private fun buildCifsContext(smb: SmbUrl): CIFSContext {
        val base = SingletonContext.getInstance()
        val username = smb.username
        val password = smb.password
        val domain = smb.domain
        return if (!username.isNullOrBlank()) {
            val ntlm = NtlmPasswordAuthenticator(domain, username, password ?: "")
            base.withCredentials(ntlm)
        } else base
    }

    /**
     * Accepts "bytes=start-end" (and treats missing end as end-of-file).
     * Returns inclusive start/end.
     */
    private fun parseRange(rangeHeader: String, total: Long): Pair<Long, Long>? {
        // A list such as "0-1,5-9" splits at the first dash, leaves "1,5-9" as the end text, fails
        // to parse and is rejected.
        val h = rangeHeader.trim()
        if (!h.startsWith("bytes=", ignoreCase = true)) return null
        val spec = h.substringAfter("bytes=").trim()
        val dash = spec.indexOf('-')
        if (dash < 0) return null

        val sStr = spec.substring(0, dash).trim()
        val eStr = spec.substring(dash + 1).trim()

        // suffix range: bytes=-N
        if (sStr.isBlank() && eStr.isNotBlank()) {
            val n = eStr.toLongOrNull() ?: return null
            if (n <= 0) return null
            // Takes the last n bytes: on a 1000-byte file, "bytes=-200" gives 800..999, and n
            // larger than the file gives 0..999.
            val start = total - min(n, total)
            val end = total - 1
            return start to end
        }

        // normal: bytes=start-end or bytes=start-
        val start = sStr.toLongOrNull() ?: return null
        // An open end such as "bytes=100-" runs to the last byte, total - 1.
        val end = if (eStr.isBlank()) total - 1 else (eStr.toLongOrNull() ?: return null)

        if (start < 0 || end < start) return null
        if (start >= total) return null

        // An end past the file is clamped, so "bytes=0-5000" on 1000 bytes gives 0..999.
        val clampedEnd = min(end, total - 1)
        return start to clampedEnd
    }

    private fun guessMime(path: String): String {
        val p = path.lowercase()
        return when {
            p.endsWith(".mp4") -> "video/mp4"
            p.endsWith(".mkv") -> "video/x-matroska"
            p.endsWith(".mov") -> "video/quicktime"
            p.endsWith(".m4v") -> "video/x-m4v"
            p.endsWith(".avi") -> "video/x-msvideo"
            p.endsWith(".webm") -> "video/webm"
            else -> "video/*"
        }
    }

    private fun decodeUrlSafeBase64(u: String): String? {
        // Percent-decodes first in case u arrived still escaped; if that fails, the raw text is
        // used as it is.
        val fixed = runCatching { URLDecoder.decode(u, StandardCharsets.UTF_8.name()) }.getOrDefault(u)
        return runCatching {
            // Uses the URL-safe alphabet ('-' and '_'); invalid input throws, and runCatching
            // turns that into null.
            val bytes = Base64.getUrlDecoder().decode(fixed)
            String(bytes, StandardCharsets.UTF_8)
        }.getOrNull()
    }
}
