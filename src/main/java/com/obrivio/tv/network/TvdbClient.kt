/*
 * Searches TheTVDB v4 API for a series and returns its id, name, year and image URL.
 * searchBestSeries calls getJson, which gets a bearer token through buildAuthedRequest and
 * getToken. getToken logs in with the API key and caches the token in companion fields that every
 * instance shares. Problems such as a blank key, a non-2xx response, a blank body or a parse
 * exception give null instead of an exception. Each HTTP call uses execute(), so a search blocks
 * its calling thread.
 */
package com.obrivio.tv.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit

class TvdbClient(
    private val apiKey: String
) {
    /**
     * Connect, read and write each time out after 12 seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .build()

    private fun nowMs(): Long = System.currentTimeMillis()

    private fun getToken(): String? {
        val key = apiKey.trim()
        if (key.isBlank()) return null

        val cached = cachedToken
        val cachedAt = tokenFetchedAtMs
        // Reuses the shared token until TOKEN_TTL_MS passes, so a token fetched 22 hours ago is
        // reused and one fetched 24 hours ago triggers a new login.
        if (!cached.isNullOrBlank() && nowMs() - cachedAt < TOKEN_TTL_MS) return cached

        val payload = JSONObject().put("apikey", key).toString()
        val req = Request.Builder()
            .url("https://api4.thetvdb.com/v4/login")
            .post(payload.toRequestBody(JSON.toMediaType()))
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .build()

        // The bare return null statements inside use exit getToken itself, and runCatching turns
        // network and JSON exceptions into null.
        return runCatching {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val text = resp.body?.string().orEmpty()
                if (text.isBlank()) return null
                val json = JSONObject(text)
                val data = json.optJSONObject("data") ?: return null
                val token = data.optString("token").trim()
                if (token.isBlank()) return null
                // The cache is written only once a non-blank token has been read, so a failed
                // login leaves any earlier token in place.
                cachedToken = token
                tokenFetchedAtMs = nowMs()
                token
            }
        }.getOrNull()
    }

    /**
     * Returns null when no token can be had, so no request goes out without an Authorization
     * header.
     */
    private fun buildAuthedRequest(url: String): Request? {
        val token = getToken() ?: return null
        return Request.Builder()
            .url(url)
            .get()
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $token")
            .build()
    }

    private fun getJson(url: String): JSONObject? {
        val req = buildAuthedRequest(url) ?: return null
        return runCatching {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val text = resp.body?.string().orEmpty()
                if (text.isBlank()) null else JSONObject(text)
            }
        }.getOrNull()
    }

    data class SeriesMatch(
        val tvdbId: String,
        val name: String,
        val year: String,
        val imageUrl: String
    )

    fun searchBestSeries(query: String, year: String? = null): SeriesMatch? {
        val q = query.trim()
        if (q.isBlank()) return null
        /**
         * Form encoding turns spaces into '+', so "The Office" is sent as The+Office.
         */
        val encoded = URLEncoder.encode(q, "UTF-8")
        val url = "https://api4.thetvdb.com/v4/search?query=$encoded&limit=20&type=series"
        val json = getJson(url) ?: return null
        val data = json.optJSONArray("data") ?: return null
        if (data.length() == 0) return null

        val best = pickBestSearch(data, year) ?: return null
        /**
         * Prefers a positive numeric tvdb_id, then tvdb_id as text, then id as text, and gives up
         * on the match if all three are blank.
         */
        val tvdbId =
            best.optInt("tvdb_id", -1).takeIf { it > 0 }?.toString()
                ?: best.optString("tvdb_id").trim().takeIf { it.isNotBlank() }
                ?: best.optString("id").trim().takeIf { it.isNotBlank() }
                ?: return null
        /**
         * Uses the query text as the name when the hit has none.
         */
        val name = best.optString("name").trim().ifBlank { q }
        val firstAired = best.optString("year").trim()
        var imageUrl = best.optString("image_url").trim()

        // Search hit has no image: fall back to the extended series record
        if (imageUrl.isBlank()) {
            // Costs a second authenticated request and tries image, then image_url, then artwork,
            // so imageUrl can still end up blank.
            val ext = getSeriesExtended(tvdbId)
            val art = ext?.optString("image").orEmpty().trim()
            val alt = ext?.optString("image_url").orEmpty().trim()
            val poster = ext?.optString("artwork").orEmpty().trim()
            imageUrl = art.ifBlank { alt }.ifBlank { poster }
        }

        return SeriesMatch(
            tvdbId = tvdbId,
            name = name,
            year = firstAired,
            imageUrl = imageUrl
        )
    }

    private fun getSeriesExtended(tvdbId: String): JSONObject? {
        val id = tvdbId.trim()
        if (id.isBlank()) return null
        val url = "https://api4.thetvdb.com/v4/series/$id/extended"
        val json = getJson(url) ?: return null
        return json.optJSONObject("data")
    }

    /**
     * Entries with another type or a blank name are skipped, while entries with no type are kept.
     * Ties keep the earlier entry because the test is strict. With wanted year 2005, popularity 30
     * in 2005 scores 80 and beats popularity 70 in another year. A year that is not four digits
     * adds no bonus, and if every entry is skipped the result is null.
     */
    private fun pickBestSearch(arr: JSONArray, year: String?): JSONObject? {
        val wantedYear = year?.trim()?.takeIf { it.matches(Regex("\\d{4}")) }
        var best: JSONObject? = null
        var bestScore = Double.NEGATIVE_INFINITY

        for (i in 0 until arr.length()) {
            val candidate = arr.optJSONObject(i) ?: continue
            val type = candidate.optString("type").trim().lowercase(Locale.ROOT)
            if (type.isNotBlank() && type != "series") continue
            val name = candidate.optString("name").trim()
            if (name.isBlank()) continue

            val popularity = candidate.optDouble("popularity", 0.0)
            val firstAired = candidate.optString("year").trim()
            // Popularity decides, a matching year gives a fixed boost
            val yearBonus = if (!wantedYear.isNullOrBlank() && firstAired == wantedYear) 50.0 else 0.0

            val score = popularity + yearBonus
            if (score > bestScore) {
                bestScore = score
                best = candidate
            }
        }

        return best
    }

    companion object {
        private const val JSON = "application/json"
        /**
         * 23 hours, which is 82,800,000 ms.
         */
        private const val TOKEN_TTL_MS = 23L * 60L * 60L * 1000L

        /**
         * These companion fields hold one token for all instances, whatever apiKey each was built
         * with.
         */
        @Volatile
        private var cachedToken: String? = null

        @Volatile
        private var tokenFetchedAtMs: Long = 0L
    }
}
