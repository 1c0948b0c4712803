/*
 * Talks to a WebDAV server: getText downloads a resource, putText uploads a string, and
 * listDirectory sends a Depth 1 PROPFIND and turns the XML reply into WebDavEntry items. Every
 * request goes through buildUrl, which appends a slash-prefixed path to the stored base URL, and
 * carries the header from basicAuth. getText and listDirectory read replies through
 * useAndReadText, which throws on non-2xx codes, while putText reports success as a Boolean. No
 * state is shared between calls; each method opens its own connection.
 */
package com.obrivio.tv.network

import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class WebDavClient(
    baseUrlRaw: String,
    private val username: String,
    private val password: String
) {
    private val baseUrl: String = baseUrlRaw.trim().trimEnd(*charArrayOf())

    /**
     * One child from a PROPFIND reply: name is the last path segment of href, and isDirectory is
     * true when its resourcetype held a collection element.
     */
    data class WebDavEntry(val name: String, val href: String, val isDirectory: Boolean)

    fun getText(path: String): String {
        val url = buildUrl(path)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // With no credentials at all, basicAuth returns an empty string, so the header is
            // still sent but with an empty value.
            setRequestProperty("Authorization", basicAuth())
            connectTimeout = 12000
            readTimeout = 20000
        }
        return useAndReadText(conn)
    }

    fun putText(path: String, content: String, contentType: String = "application/json"): Boolean {
        val url = buildUrl(path)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            doOutput = true
            setRequestProperty("Authorization", basicAuth())
            setRequestProperty("Content-Type", contentType)
            connectTimeout = 12000
            readTimeout = 20000
        }
        // The body must be written before responseCode is read, because reading the code sends the
        // request.
        conn.outputStream.use { os -> os.write(content.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // Any 2xx, such as 201 or 204, counts as success; other codes give false instead of an
        // exception, though connection errors still throw.
        return code in 200..299
    }

    fun listDirectory(path: String): List<WebDavEntry> {
        val url = buildUrl(path)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "PROPFIND"
            doOutput = true
            setRequestProperty("Authorization", basicAuth())
            // Depth 1 limits the reply to the directory itself and its immediate children.
            setRequestProperty("Depth", "1")
            setRequestProperty("Content-Type", "application/xml; charset=utf-8")
            connectTimeout = 12000
            readTimeout = 25000
        }
        // Only resourcetype is requested, since it is all parsePropfind reads to tell folders from
        // files.
        val body = """<?xml version="1.0" encoding="utf-8"?>
<d:propfind xmlns:d="DAV:">
  <d:prop>
    <d:resourcetype/>
  </d:prop>
</d:propfind>"""
        conn.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
        val xml = useAndReadText(conn)
        val entries = parsePropfind(xml).filter { it.href.isNotBlank() }
        // Skip the first response, which describes the requested directory itself
        return entries.drop(1)
    }

    private fun buildUrl(pathRaw: String): String {
        val path = pathRaw.trim()
        val normalized = if (path.startsWith("/")) path else "/$path"
        return baseUrl + normalized
    }

    private fun basicAuth(): String {
        if (username.isBlank() && password.isBlank()) return ""
        val token = Base64.encodeToString(
            "$username:$password".toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )
        return "Basic $token"
    }

    private fun useAndReadText(conn: HttpURLConnection): String {
        val code = conn.responseCode
        // Error replies carry their body on errorStream, which can be null, hence the safe call
        // and orEmpty.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.use { BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() } }.orEmpty()
        // The body is read and closed before the throw, so error replies release their stream too;
        // the message holds only the code, such as HTTP 404.
        if (code !in 200..299) throw RuntimeException("HTTP $code")
        return text
    }

    private fun parsePropfind(xml: String): List<WebDavEntry> {
        val out = mutableListOf<WebDavEntry>()
        val factory = XmlPullParserFactory.newInstance()
        // With namespaces on, parser.name is the local name, so d:href, D:href and an unprefixed
        // href all read as href.
        factory.isNamespaceAware = true
        val parser = factory.newPullParser()
        parser.setInput(xml.reader())

        var inResponse = false
        var currentHref: String? = null
        var isCollection = false
        var inResourceType = false

        // Runs at each response end tag: it adds an entry for a non-blank href, for example
        // /dav/files/a.json gives name a.json with the whole href as fallback name, then resets
        // the per-response state.
        fun finishOne() {
            val h = currentHref?.trim().orEmpty()
            if (h.isNotBlank()) {
                val name = h.trimEnd(*charArrayOf()).substringAfterLast('/').ifBlank { h }
                out.add(WebDavEntry(name = name, href = h, isDirectory = isCollection))
            }
            currentHref = null
            isCollection = false
        }

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    // Tag names are lowercased, so matching ignores both case and namespace
                    // prefix.
                    when (parser.name.lowercase(Locale.getDefault())) {
                        "response" -> {
                            // Resetting here keeps an href or collection flag from carrying over
                            // from the previous response.
                            inResponse = true
                            currentHref = null
                            isCollection = false
                        }
                        "href" -> if (inResponse) currentHref = parser.nextText()
                        "resourcetype" -> if (inResponse) inResourceType = true
                        "collection" -> if (inResponse && inResourceType) isCollection = true
                    }
                }
                XmlPullParser.END_TAG -> {
                    // Leaving resourcetype stops later collection tags from marking the entry as a
                    // directory.
                    when (parser.name.lowercase(Locale.getDefault())) {
                        "resourcetype" -> inResourceType = false
                        "response" -> {
                            if (inResponse) finishOne()
                            inResponse = false
                        }
                    }
                }
            }
            // For href, nextText has already moved to its end tag, so next continues after it.
            event = parser.next()
        }
        return out
    }
}
