// Stand-in support: the shared HTTP plumbing (NanoHTTPD) of the stand-ins for the app's outside servers.
package com.obrivio.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/** A NanoHTTPD server with the helpers every stand-in uses. Bodies are never gzipped (event streams must flow). */
abstract class StubServer(host: String, port: Int) : NanoHTTPD(host, port) {

    protected val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    /**
     * NanoHTTPD by default gzips text responses for clients that accept gzip; this override turns
     * that off for every subclass.
     */
    override fun useGzipWhenAccepted(r: Response): Boolean = false

    /** Reads the whole request body (NanoHTTPD leaves it on the socket otherwise). */
    protected fun body(session: IHTTPSession): ByteArray {
        val len = session.headers["content-length"]?.toLongOrNull() ?: 0L
        if (len <= 0L) return ByteArray(0)
        val out = ByteArray(len.toInt())
        var read = 0
        while (read < out.size) {
            val n = session.inputStream.read(out, read, out.size - read)
            if (n < 0) break
            read += n
        }
        return if (read == out.size) out else out.copyOf(read)
    }

    /** The scheme and host the client asked for (`x-forwarded-proto` is set by [NameFront]), for absolute links back. */
    protected fun origin(session: IHTTPSession): String =
        "${session.headers["x-forwarded-proto"] ?: "http"}://${session.headers["host"].orEmpty()}"

    protected fun param(session: IHTTPSession, name: String): String? =
        session.parameters[name]?.firstOrNull()

    protected fun json(value: JsonElement?, status: Response.Status = Response.Status.OK): Response =
        newFixedLengthResponse(status, "application/json; charset=utf-8", gson.toJson(value))

    protected fun text(status: Response.Status, mime: String, body: String): Response =
        newFixedLengthResponse(status, mime, body)

    protected fun parseJson(bytes: ByteArray): JsonElement =
        JsonParser.parseString(String(bytes, Charsets.UTF_8))

    protected fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((k, v) in pairs) add(k, gson.toJsonTree(v))
    }

    /** Serves [file] with single-range support (players ask for `Range: bytes=a-b`). */
    protected fun serveFile(session: IHTTPSession, file: File, mime: String = mimeOf(file.name)): Response {
        if (!file.isFile) return text(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        val size = file.length()
        // Only the first range of the header is served here. HTTP allows several ranges, answered
        // as multipart/byteranges, and this code never builds that.
        val range = Regex("bytes=(\\d*)-(\\d*)").find(session.headers["range"] ?: "")
        if (range == null) {
            return newFixedLengthResponse(Response.Status.OK, mime, FileInputStream(file), size)
                .apply { addHeader("Accept-Ranges", "bytes") }
        }
        val (a, b) = range.destructured
        val start = if (a.isEmpty()) (size - (b.toLongOrNull() ?: 0L)).coerceAtLeast(0L) else a.toLong()
        val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLong(), size - 1)
        if (start >= size || start > end) {
            return text(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "")
                .apply { addHeader("Content-Range", "bytes */$size") }
        }
        val input = FileInputStream(file).apply { skip(start) }
        return newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, input, end - start + 1).apply {
            addHeader("Accept-Ranges", "bytes")
            addHeader("Content-Range", "bytes $start-$end/$size")
        }
    }

    protected fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "ts" -> "video/mp2t"
        "m3u8" -> "application/vnd.apple.mpegurl"
        "mp4", "m4v" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "json" -> "application/json"
        "xml" -> "application/xml"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }
}
