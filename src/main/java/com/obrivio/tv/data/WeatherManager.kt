package com.obrivio.tv.data

import android.content.Context
import com.obrivio.tv.ui.widget.WeatherAnimationView.Family
import com.obrivio.tv.ui.widget.WeatherAnimationView.WeatherMode
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The weather of the user's place: its ZIP ([AppPreferences.userZip], else the Settings' Local ZIP of
 * [LocalStationsManager]) and state ([AppPreferences.userState], else the ZIP's state as the service names it).
 *
 * The service's address is the setting `hudson.weather.base_url` (a Java system property, like
 * the admin settings); blank switches weather off. `GET {base}/forecast?zip={ZIP}` gives the place (`name`,
 * `state`), its `current` conditions and its `hourly` and `daily` forecast (°F, mph, WMO weather codes, times in
 * epoch ms); a ZIP the service doesn't know (404) leaves them out. Alerts are read from
 * `GET {base}/alerts/active?area={STATE}` in the GeoJSON form of the US weather service (each
 * feature's `properties.headline`). A result is reused for [CACHE_MS] unless `force` is set.
 */
object WeatherManager {

    data class Now(val tempF: Int, val code: Int, val isNight: Boolean, val humidity: Int, val windMph: Int)
    data class Hour(val timeMs: Long, val tempF: Int, val code: Int)
    data class Day(val dateMs: Long, val code: Int, val highF: Int, val lowF: Int)

    /** [place] is "City, ST" (the state or the ZIP when the service doesn't know the ZIP); [now] is null then. */
    data class Snapshot(
        val alerts: List<String>, val fetchedAtMs: Long, val place: String = "", val now: Now? = null,
        val hours: List<Hour> = emptyList(), val days: List<Day> = emptyList(),
    )

    private const val CACHE_MS = 30 * 60_000L

    @Volatile private var last: Snapshot? = null
    @Volatile private var lastPlace: String = ""

    /** The weather of the user's place, or null when weather is off, no place is set or a call fails. */
    fun getWeather(context: Context, force: Boolean): Snapshot? {
        val base = System.getProperty("hudson.weather.base_url", "").orEmpty().trim().trimEnd('/')
        val prefs = AppPreferences.get(context)
        val zip = prefs.userZip.trim().ifBlank { LocalStationsManager.getZip(context).orEmpty() }
        val state = prefs.userState.trim().uppercase()
        if (base.isBlank() || (zip.isBlank() && state.isBlank())) return null
        val cached = last
        if (!force && cached != null && lastPlace == "$zip/$state" &&
            System.currentTimeMillis() - cached.fetchedAtMs < CACHE_MS) return cached
        return try {
            val forecast = if (zip.isBlank()) null else (fetch("$base/forecast?zip=${URLEncoder.encode(zip, "UTF-8")}", "application/json", 404) ?: return null)
                .takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
            val area = state.ifBlank { forecast?.optString("state").orEmpty().uppercase() }
            val alerts = ArrayList<String>()
            if (area.isNotBlank()) {
                val body = fetch("$base/alerts/active?area=${URLEncoder.encode(area, "UTF-8")}", "application/geo+json") ?: return null
                val features = JSONObject(body).optJSONArray("features")
                for (i in 0 until (features?.length() ?: 0)) {
                    val props = features?.optJSONObject(i)?.optJSONObject("properties") ?: continue
                    val text = props.optString("headline").ifBlank { props.optString("event") }.trim()
                    if (text.isNotEmpty()) alerts += text
                }
            }
            val cur = forecast?.optJSONObject("current")
            fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).mapNotNull { this?.optJSONObject(it) }
            Snapshot(
                alerts, System.currentTimeMillis(),
                place = forecast?.let { "${it.optString("name")}, ${it.optString("state")}" } ?: area.ifBlank { zip },
                now = cur?.let { Now(it.optInt("temperature"), it.optInt("weather_code"), it.optInt("is_day", 1) == 0, it.optInt("humidity"), it.optInt("wind_mph")) },
                hours = forecast?.optJSONArray("hourly").objects().map { Hour(it.optLong("time"), it.optInt("temperature"), it.optInt("weather_code")) },
                days = forecast?.optJSONArray("daily").objects().map { Day(it.optLong("date"), it.optInt("weather_code"), it.optInt("high"), it.optInt("low")) },
            ).also { last = it; lastPlace = "$zip/$state" }
        } catch (_: Throwable) {
            null
        }
    }

    /** The body of a 2xx answer, "" for the [empty] status, null for any other. */
    private fun fetch(url: String, accept: String, empty: Int = 0): String? {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 10_000; readTimeout = 15_000
            setRequestProperty("Accept", accept)
        }
        return try {
            when (c.responseCode) {
                in 200..299 -> c.inputStream.bufferedReader().use { it.readText() }
                empty -> ""
                else -> null
            }
        } finally {
            c.disconnect()
        }
    }

    /** An icon and words for a WMO weather code, by the scene family [WeatherMode.fromWmo] gives it. */
    fun looks(code: Int): Pair<String, String> = when (WeatherMode.fromWmo(code).family) {
        Family.CLEAR -> "☀" to "Clear"
        Family.PARTLY_CLOUDY -> "⛅" to "Partly cloudy"
        Family.CLOUDY -> "☁" to "Cloudy"
        Family.FOG -> "🌫" to "Fog"
        Family.RAIN -> "🌧" to "Rain"
        Family.HEAVY_RAIN -> "🌧" to "Heavy rain"
        Family.SNOW -> "❄" to "Snow"
        Family.STORM -> "⛈" to "Thunderstorms"
        Family.UNKNOWN -> "" to ""
    }
}
