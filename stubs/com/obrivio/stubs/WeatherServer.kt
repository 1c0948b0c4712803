// Stand-in for the weather service of data.WeatherManager (hudson.weather.base_url): a place's current conditions and
// forecast by ZIP (/forecast?zip=) and the active alerts of a state (/alerts/active?area=), fed by <data>/weather.json.
package com.obrivio.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * The data's `places` give, per ZIP, the place's `name` and `state`, its `humidity` and `wind_mph`, and `days` from
 * today on (each a WMO `code`, `high` and `low` in °F). `GET /forecast?zip=` answers `{name, state, current, hourly,
 * daily}`: the temperature of the time of the request (and of each of the next 8 hours) lies on a curve from the
 * day's low at 3 AM to its high at 3 PM, with the day's code, night from 7 PM to 6 AM (this machine's time zone);
 * times are epoch ms. A ZIP the data doesn't know gets 404. `GET /alerts/active?area=` lists the data's `alerts`
 * (`area`, `event`, `headline`) of that state as the US weather service's GeoJSON features.
 */
class WeatherServer(host: String, port: Int, dataDir: File) : StubServer(host, port) {

    private val data: JsonObject = File(dataDir, "weather.json").takeIf { it.isFile }
        ?.let { JsonParser.parseString(it.readText()).asJsonObject } ?: JsonObject()

    override fun serve(session: IHTTPSession): Response {
        body(session)
        return when (session.uri.trimEnd('/')) {
            "/forecast" -> data.getAsJsonObject("places")?.getAsJsonObject(param(session, "zip").orEmpty())
                ?.let { json(forecast(it)) } ?: json(obj("error" to "unknown place"), Response.Status.NOT_FOUND)
            "/alerts/active" -> json(obj("type" to "FeatureCollection", "features" to data.getAsJsonArray("alerts").orEmpty()
                .map { it.asJsonObject }.filter { it.get("area")?.asString.equals(param(session, "area"), ignoreCase = true) }
                .map { obj("type" to "Feature", "properties" to obj("event" to it.get("event")?.asString,
                    "headline" to it.get("headline")?.asString, "areaDesc" to it.get("area")?.asString)) }))
            else -> text(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        }
    }

    private fun forecast(place: JsonObject): JsonObject {
        val days = place.getAsJsonArray("days").orEmpty().map { it.asJsonObject }
        val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        fun day(i: Int) = days.getOrNull(i.coerceAtMost(days.size - 1)) ?: JsonObject()
        fun dateMs(i: Int) = (midnight.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, i) }.timeInMillis
        /** The temperature at [ms]: hours since today's midnight, so day i covers 24·i to 24·(i+1). */
        fun at(ms: Long): Pair<Int, JsonObject> {
            val h = (ms - midnight.timeInMillis) / 3_600_000.0
            val d = day((h / 24).toInt())
            val low = d.get("low")?.asDouble ?: 0.0
            val high = d.get("high")?.asDouble ?: 0.0
            return (low + (high - low) * (1 - cos(PI * (h % 24 - 3) / 12)) / 2).roundToInt() to d
        }
        fun code(d: JsonObject) = d.get("code")?.asInt ?: 0
        val now = System.currentTimeMillis()
        val (temp, today) = at(now)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return obj("name" to place.get("name")?.asString, "state" to place.get("state")?.asString,
            "current" to obj("time" to now, "temperature" to temp, "weather_code" to code(today), "is_day" to if (hour in 6..18) 1 else 0,
                "humidity" to place.get("humidity")?.asInt, "wind_mph" to place.get("wind_mph")?.asInt),
            "hourly" to (1..8).map { i ->
                val t = (now / 3_600_000 + i) * 3_600_000
                val (tt, d) = at(t)
                obj("time" to t, "temperature" to tt, "weather_code" to code(d))
            },
            "daily" to days.indices.map { i -> obj("date" to dateMs(i), "weather_code" to code(day(i)), "high" to day(i).get("high")?.asInt, "low" to day(i).get("low")?.asInt) })
    }

    private fun com.google.gson.JsonArray?.orEmpty(): List<com.google.gson.JsonElement> = this?.toList() ?: emptyList()
}
