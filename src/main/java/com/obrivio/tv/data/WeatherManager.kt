package com.obrivio.tv.data

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Current weather alerts for the user's state ([AppPreferences.userState]).
 *
 * The service's address is the setting `hudson.weather.base_url` (a Java system property, like
 * the admin settings); blank switches weather off. Alerts are read from
 * `GET {base}/alerts/active?area={STATE}` in the GeoJSON form of the US weather service (each
 * feature's `properties.headline`). A result is reused for [CACHE_MS] unless `force` is set.
 */
object WeatherManager {

    data class Snapshot(val alerts: List<String>, val fetchedAtMs: Long)

    private const val CACHE_MS = 30 * 60_000L

    @Volatile private var last: Snapshot? = null
    @Volatile private var lastArea: String = ""

    /** The alerts for the user's state, or null when weather is off, no state is set or the call fails. */
    fun getWeather(context: Context, force: Boolean): Snapshot? {
        val base = System.getProperty("hudson.weather.base_url", "").orEmpty().trim().trimEnd('/')
        val area = AppPreferences.get(context).userState.trim().uppercase()
        if (base.isBlank() || area.isBlank()) return null
        val cached = last
        if (!force && cached != null && lastArea == area &&
            System.currentTimeMillis() - cached.fetchedAtMs < CACHE_MS) return cached
        return try {
            val c = (URL("$base/alerts/active?area=${URLEncoder.encode(area, "UTF-8")}").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 10_000; readTimeout = 15_000
                setRequestProperty("Accept", "application/geo+json")
            }
            val body = try {
                if (c.responseCode !in 200..299) return null
                c.inputStream.bufferedReader().use { it.readText() }
            } finally {
                c.disconnect()
            }
            val features = JSONObject(body).optJSONArray("features")
            val alerts = ArrayList<String>()
            for (i in 0 until (features?.length() ?: 0)) {
                val props = features?.optJSONObject(i)?.optJSONObject("properties") ?: continue
                val text = props.optString("headline").ifBlank { props.optString("event") }.trim()
                if (text.isNotEmpty()) alerts += text
            }
            Snapshot(alerts, System.currentTimeMillis()).also { last = it; lastArea = area }
        } catch (_: Throwable) {
            null
        }
    }
}
