package com.obrivio.tv.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Event-poster resolver backed by TheSportsDB.
 *
 * Looks up an event by its normalised title and returns the first usable artwork URL.
 * Every lookup result is cached in memory per normalised query; a miss or a failed
 * lookup is cached as "" so it is not asked again.
 */
object SportsArt {
    private const val PREFS = "hudson_sportsart"
    private val cache = ConcurrentHashMap<String, String>() // normQuery -> poster url ("" = none)

    /**
     * A missing or blank stored key falls back to "3", which enabled() treats as lookups off.
     */
    fun key(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("key", "3")?.trim()?.ifBlank { "3" } ?: "3"
    fun setKey(ctx: Context, k: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("key", k.trim()).apply()
        cache.clear()
    }
    /** Lookups run only when a key other than the default "3" is configured. */
    fun enabled(ctx: Context): Boolean = key(ctx) != "3"

    /**
     * Returns null both for a query never looked up and for one cached as a miss.
     */
    fun cached(query: String): String? = cache[norm(query)]?.ifBlank { null }

    /** Blocking lookup (call off the main thread). Null = no poster, lookups disabled or failed. */
    fun resolve(ctx: Context, query: String): String? {
        val q = norm(query)
        if (q.isBlank()) return null
        // A cached "" marks an earlier miss, failure or disabled lookup, so no request is made
        // again.
        cache[q]?.let { return it.ifBlank { null } }
        if (!enabled(ctx)) {
            cache[q] = ""
            return null
        }
        // Any exception from fetch ends up cached as "", so a failed query is not retried.
        val result = runCatching { fetch(key(ctx), q) }.getOrNull()
        val url = result ?: ""
        cache[q] = url
        return url.ifBlank { null }
    }

    /**
     * Strip provider prefixes ("UK: ", "WRLD: "), trailing quality tags ("ᴿᴬᵂ", "RAW"),
     * and framing noise so the poster search has a real team/event name to match.
     */
    private fun norm(raw: String): String {
        var s = raw.trim().trimStart('#', '*', '=', '~', '-', '_', ' ', '.', '|').trim()
        // Repeated prefixes are all removed, e.g. "UK: WRLD: Arsenal v Chelsea" becomes "Arsenal v
        // Chelsea".
        s = s.replace(Regex("^(?:[A-Z]{2,6}\\s*[:|]\\s*)+", RegexOption.IGNORE_CASE), "")
        // Only one trailing tag is removed, e.g. "Derby FHD" becomes "Derby".
        s = s.replace(Regex("\\s*(?:\u1d3f\u1d2c\u1d42|(?<![\\p{L}\\p{N}])(?:RAW|FHD|UHD|4K|8K|HD))\\s*$", RegexOption.IGNORE_CASE), "")
        return s.replace(Regex("\\s{2,}"), " ").trim()
    }

    private fun fetch(key: String, query: String): String {
        // Spaces become underscores before encoding, e.g. "Arsenal v Chelsea" is sent as
        // "Arsenal_v_Chelsea".
        val q = URLEncoder.encode(query.replace(' ', '_'), "UTF-8")
        val body = httpGet("https://www.thesportsdb.com/api/v1/json/$key/searchevents.php?e=$q") ?: return ""
        return runCatching {
            // The return exits fetch itself, so a body without an "event" array yields "".
            val arr = JSONObject(body).optJSONArray("event") ?: return ""
            if (arr.length() == 0) return ""
            // Only the first search hit is used.
            val ev = arr.getJSONObject(0)
            // First non-blank http(s) image, checked in this order.
            listOf("strThumb", "strPoster", "strSquare", "strBanner", "strFanart")
                .asSequence()
                .map { ev.optString(it, "") }
                .firstOrNull { it.isNotBlank() && it.startsWith("http") }
                .orEmpty()
        }.getOrDefault("")
    }

    /** GETs [url]. Returns the body on 2xx, or null on any other status or failure. */
    private fun httpGet(url: String): String? = runCatching {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            // Both timeouts are 6 s, which bounds how long resolve blocks on each stage.
            connectTimeout = 6000; readTimeout = 6000; requestMethod = "GET"
            setRequestProperty("User-Agent", "HudsonTV")
        }
        val code = c.responseCode
        // On a non-2xx status the body is not read.
        if (code !in 200..299) { c.disconnect(); return null }
        val body = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        c.disconnect(); body
    }.getOrNull()
}
