/*
 * Sends single HTTP requests over HttpURLConnection, optionally with Basic credentials and a
 * streamed file body. It reports each outcome as a Result instead of throwing. ensureDirs builds
 * nested directory URLs one segment at a time and sends each one through mkcol. The URL helpers
 * add the trailing slash that directory URLs need.
 */
package com.obrivio.tv.ui

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * Minimal WebDAV client.
 * - MKCOL: create directory
 * - PUT: upload file
 *
 * HTTP Basic Auth is applied only when username or password is non-blank.
 */
object WebDavUploader {

    /**
     * When the request threw, code is -1 and ok is false, and message holds the exception class
     * name and its text.
     */
    data class Result(
        val ok: Boolean,
        val code: Int,
        val message: String
    )

    fun mkcol(url: String, user: String, pass: String): Result {
        return request("", url, user, pass, null)
    }

    fun put(url: String, user: String, pass: String, file: File): Result {
        return request("PUT", url, user, pass, file)
    }

    private fun request(method: String, url: String, user: String, pass: String, bodyFile: File?): Result {
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12000
            readTimeout = 25000
            useCaches = false
            doInput = true
            if (bodyFile != null) doOutput = true
            setRequestProperty("User-Agent", "HudsonTV-WebDAV/1.0")

            // Credentials are attached when either part is non-blank, so a blank user with a
            // password still sends Basic auth.
            if (user.isNotBlank() || pass.isNotBlank()) {
                val b = "$user:$pass".toByteArray(Charsets.UTF_8)
                // Fall back to the Android encoder if java.util.Base64 is unavailable
                val authValue = try {
                    Base64.getEncoder().encodeToString(b)
                } catch (e: Throwable) {
                    android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP)
                }
                setRequestProperty("Authorization", "Basic $authValue")
            }
        }

        try {
            if (bodyFile != null) {
                con.setRequestProperty("Content-Type", "application/octet-stream")
                // Fixed-length mode declares the file size up front, so the body streams out
                // without being buffered whole in memory.
                con.setFixedLengthStreamingMode(bodyFile.length().toInt())
                con.outputStream.use { os ->
                    FileInputStream(bodyFile).use { fis ->
                        fis.copyTo(os, 65536)
                    }
                }
            }

            // Reading responseCode completes the exchange. For uploads, the body has already been
            // fully written above.
            val code = con.responseCode
            val msg = (con.responseMessage ?: "")
            // The mkcol branch counts 200, 201, 204 and 405 as success. Every other method needs a
            // 2xx code.
            val ok = when (method) {
                "" -> (code == 201 || code == 200 || code == 204 || code == 405)
                "PUT" -> (code in 200..299)
                else -> (code in 200..299)
            }
            return Result(ok, code, msg)
        } catch (e: Throwable) {
            return Result(false, -1, "${e.javaClass.simpleName}: ${e.message ?: "error"}")
        } finally {
            // disconnect runs whether the request succeeded or failed. Its own failures are
            // swallowed so they cannot replace the Result.
            try { con.disconnect() } catch (_: Throwable) {}
        }
    }

    /**
     * Ensure a nested directory path exists under baseUrl, creating each
     * segment in turn and stopping at the first failure.
     */
    fun ensureDirs(baseUrl: String, dirPath: String, user: String, pass: String): Result {
        var cur = normalizeDirUrl(baseUrl)
        val p = dirPath.trim().trimStart(*charArrayOf())
        if (p.isBlank()) return Result(true, 200, "No dir needed")
        val parts = p.split(*charArrayOf()).filter { it.isNotBlank() }
        for (part in parts) {
            // Each segment extends the previous URL. With base dav and parts a and b, requests go
            // to dav/a/ and then dav/a/b/.
            cur = normalizeDirUrl(cur + part + "/")
            val r = mkcol(cur, user, pass)
            // The first failing Result is returned unchanged, so later segments are never
            // attempted.
            if (!r.ok) return r
        }
        return Result(true, 200, "Dirs ensured")
    }

    fun normalizeDirUrl(url: String): String {
        val u = url.trim()
        return if (u.endsWith("/")) u else "$u/"
    }

    fun joinFileUrl(baseDirUrl: String, fileName: String): String {
        val base = normalizeDirUrl(baseDirUrl)
        return base + fileName.trim().trimStart(*charArrayOf())
    }
}
