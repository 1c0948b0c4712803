package com.obrivio.tv.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Direct calls to a provider's panel that bypass the app's API client, for screens that only
 * need the raw answer.
 */
object UpstreamProxy {

    /**
     * The panel's `player_api.php` answer for these credentials (with `user_info` and
     * `server_info`), or null when any part is blank, the call fails or the status is not 2xx.
     */
    fun getAccountInfo(baseUrl: String, username: String, password: String): String? {
        val base = baseUrl.trim().trimEnd('/')
        if (base.isBlank() || username.isBlank() || password.isBlank()) return null
        return try {
            val url = "$base/player_api.php?username=${enc(username)}&password=${enc(password)}"
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 10_000; readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
            }
            try {
                if (c.responseCode !in 200..299) null
                else c.inputStream.bufferedReader().use { it.readText() }.takeIf { it.isNotBlank() }
            } finally {
                c.disconnect()
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
