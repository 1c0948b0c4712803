/*
 * Fetches the household name with a GET carrying the key from ensureProvisioned. Returns null for
 * an unconfigured portal, a missing key, a non-2xx status, a blank name or any thrown error.
 */
package com.obrivio.tv.data

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Reads the household's display name from `/hh/{id}/name`. Returns null when
// no name is set or the request fails.
internal suspend fun HouseholdPortal.runFetchHouseholdName(ctx: Context): String? {
    if (!isConfigured()) return null
    val key = ensureProvisioned(ctx) ?: return null
    return try {
        val c = (URL("${base()}/hh/${enc(hid(ctx))}/name").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 10_000; readTimeout = 15_000
            setRequestProperty("Authorization", "Bearer $key")
        }
        val text = try {
            c.responseCode.takeIf { it in 200..299 }?.let { c.inputStream.bufferedReader().use { r -> r.readText() } }
        } finally {
            // Disconnect sits in finally so the connection is released even when reading the body
            // throws.
            c.disconnect()
        }
        text?.let { JSONObject(it).optString("name").takeIf(String::isNotBlank) }
    } catch (_: Throwable) { null }
}
