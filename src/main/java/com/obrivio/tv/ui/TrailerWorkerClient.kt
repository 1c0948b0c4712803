package com.obrivio.tv.ui

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Client of the trailer worker: a TMDB id's trailer as a playable MP4 address, whether the worker
 * already stores it, and a TV show's TMDB id by title. Its address is the setting
 * `hudson.trailers.base`; blank means no trailer worker (every call answers null / false).
 * Blocking calls: run them off the main thread.
 */
object TrailerWorkerClient {

    /** A resolved trailer: the MP4 address, and the YouTube key it came from when known. */
    data class Resolved(
        val mp4Url: String,
        val width: Int?,
        val height: Int?,
        val ytKey: String?,
    ) {
        val playUrl: String get() = mp4Url
    }

    private fun base(): String = System.getProperty("hudson.trailers.base", "").trim().trimEnd('/')

    private fun type(t: String): String = if (t.equals("tv", ignoreCase = true)) "tv" else "movie"

    private fun open(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            instanceFollowRedirects = false
            connectTimeout = 8_000
            readTimeout = 15_000
        }

    /** `GET /trailer/{id}?type=`: the redirect's target is the MP4; 404 means no trailer. */
    fun resolve(tmdbId: String, type: String): Resolved? {
        val b = base()
        if (b.isBlank() || tmdbId.isBlank()) return null
        return runCatching {
            val conn = open("$b/trailer/${tmdbId.trim()}?type=${type(type)}", "GET")
            try {
                if (conn.responseCode !in 300..399) return@runCatching null
                val loc = conn.getHeaderField("Location")?.takeIf { it.isNotBlank() } ?: return@runCatching null
                Resolved(URL(URL(b), loc).toString(), null, null, null)
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /** True when the worker already holds the trailer's MP4 (`HEAD /blob/{type}/{id}.mp4`). */
    fun hasStored(tmdbId: String, type: String): Boolean {
        val b = base()
        if (b.isBlank() || tmdbId.isBlank()) return false
        return runCatching {
            val conn = open("$b/blob/${type(type)}/${tmdbId.trim()}.mp4", "HEAD")
            try { conn.responseCode == 200 } finally { conn.disconnect() }
        }.getOrDefault(false)
    }

    /** The TMDB id of the TV show best matching a title (`GET /find/tv?title=` → `{"tmdbId":...}`). */
    fun findTvId(title: String): String? {
        val b = base()
        if (b.isBlank() || title.isBlank()) return null
        return runCatching {
            val conn = open("$b/find/tv?title=${URLEncoder.encode(title.trim(), "UTF-8")}", "GET")
            try {
                if (conn.responseCode != 200) return@runCatching null
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optString("tmdbId").takeIf { it.isNotBlank() }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }
}
