/*
 * Lists a WebDAV folder with a PROPFIND request and turns the multistatus reply into href and
 * collection pairs. list normalizes the path and appends it to the base URL. It sets the method
 * through setRequestMethodCompat, because HttpURLConnection's setter throws ProtocolException for
 * methods it does not know. It then sends a body asking only for resourcetype and passes the reply
 * to parseMultiStatus, which decodes each href with hrefDecodeBasic. isMediaFileUrl is a separate
 * extension check for filtering results.
 */
package com.obrivio.tv.ui

import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.util.Locale
import java.util.regex.Pattern

class SynologyWebDavClient(
    private val baseUrl: String,
    private val username: String,
    private val password: String
) {
    data class WebDavEntry(
        val href: String,
        val isCollection: Boolean
    )

    fun list(path: String, depth: Int = 1): List<WebDavEntry> {
        val safePath = normalizePath(path)
        val url = URL("${baseUrl.trimEnd('/')}$safePath")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            setRequestMethodCompat(this, "PROPFIND")
            // With the default depth of 1, the reply covers the folder itself plus its direct
            // children.
            setRequestProperty("Depth", depth.toString())
            setRequestProperty("Content-Type", "application/xml; charset=utf-8")
            setRequestProperty("Accept", "application/xml")
            doOutput = true
            connectTimeout = 12000
            readTimeout = 20000
            // The Basic header is sent when either credential is non-blank. NO_WRAP keeps the
            // encoded value on one line, since a line break would corrupt the header.
            if (username.isNotBlank() || password.isNotBlank()) {
                val authStr = "${username}:${password}"
                val encoded = Base64.encodeToString(
                    authStr.toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                )
                setRequestProperty("Authorization", "Basic $encoded")
            }
        }
        conn.outputStream.use { os ->
            os.write(
                """<?xml version="1.0" encoding="utf-8" ?>
<D:propfind xmlns:D="DAV:">
    <D:prop>
        <D:resourcetype/>
    </D:prop>
</D:propfind>""".toByteArray(Charsets.UTF_8)
            )
        }

        val code = conn.responseCode
        /**
         * On a non-2xx code the body comes from errorStream, which can be null, so orEmpty gives
         * an empty string.
         */
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val raw = stream?.use { BufferedReader(InputStreamReader(it)).readText() }.orEmpty()
        if (code !in 200..299) {
            // Up to 220 characters of the error body are kept in the message.
            throw RuntimeException("WebDAV PROPFIND failed ($code): ${raw.take(220)}")
        }
        return parseMultiStatus(raw)
    }

    fun isMediaFileUrl(url: String): Boolean {
        // Lowercasing lets ".MKV" and ".mkv" both match.
        val u = url.lowercase(Locale.getDefault())
        return u.endsWith(".mp4") ||
            u.endsWith(".mkv") ||
            u.endsWith(".mov") ||
            u.endsWith(".m4v") ||
            u.endsWith(".avi") ||
            u.endsWith(".webm")
    }

    private fun setRequestMethodCompat(conn: HttpURLConnection, method: String) {
        try {
            conn.requestMethod = method
        } catch (e: ProtocolException) {
            // The fallback writes the method field inherited from HttpURLConnection, which
            // bypasses the setter's check.
            val methodField = HttpURLConnection::class.java.getDeclaredField("method")
            methodField.isAccessible = true
            methodField.set(conn, method)
            // Some HTTPS connections forward requests to an inner connection.
            val delegate = generateSequence<Class<*>>(conn.javaClass) { it.superclass }
                .mapNotNull { cls -> cls.declaredFields.firstOrNull { it.name == "delegate" } }
                .firstOrNull()
            if (delegate != null) {
                delegate.isAccessible = true
                (delegate.get(conn) as? HttpURLConnection)?.let { methodField.set(it, method) }
            }
        }
    }

    private fun normalizePath(path: String): String {
        // For example, "video" becomes "/video", and blank input becomes "/".
        val p = path.trim().ifBlank { "/" }
        return if (p.startsWith("/")) p else "/$p"
    }

    // Lightweight regex scan of the multistatus body instead of a full XML parse.
    private fun parseMultiStatus(xml: String): List<WebDavEntry> {
        // Both patterns match the literal D: prefix, ignoring case. The non-greedy groups stop at
        // the first closing tag, so each response block and the first href inside it are read
        // separately.
        val hrefRegex = Pattern.compile("<D:href>(.*?)</D:href>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
        val responseRegex = Pattern.compile("<D:response>(.*?)</D:response>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
        val out = mutableListOf<WebDavEntry>()
        val rm = responseRegex.matcher(xml)
        while (rm.find()) {
            val block = rm.group(1) ?: continue
            val hm = hrefRegex.matcher(block)
            if (!hm.find()) continue
            val href = hm.group(1)?.trim().orEmpty()
            if (href.isBlank()) continue
            // The substring is searched anywhere in the response block, not only inside
            // resourcetype.
            val isCollection = block.contains("<D:collection", ignoreCase = true)
            out.add(
                WebDavEntry(
                    href = hrefDecodeBasic(href),
                    isCollection = isCollection
                )
            )
        }
        return out
    }

    private fun hrefDecodeBasic(href: String): String {
        // Only "&amp;" is unescaped, so percent-escapes stay in the returned hrefs.
        return href.replace("&amp;", "&")
    }
}
