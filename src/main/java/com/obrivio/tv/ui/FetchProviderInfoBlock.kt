/*
 * Queries the Xtream player API's get_vod_info for one movie with the stored provider credentials
 * and maps the JSON reply into ProviderInfo; missing credentials, HTTP errors, parse failures and
 * a missing info object all give null.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.AppPreferences

/** Xtream provider's get_vod_info — for movies only. */
internal suspend fun TrailerModeActivity.fetchProviderInfoBlock(item: TrailerModeActivity.CatalogItem): TrailerModeActivity.ProviderInfo? {
    if (item.type == "tv") return null
    val prefs = AppPreferences.get(this)
    val baseUrl = prefs.baseUrl.trim().trimEnd('/')
    val user = prefs.username.trim()
    val pass = prefs.password.trim()
    // Nothing is requested unless the base URL, username and password are all non-blank.
    if (baseUrl.isBlank() || user.isBlank() || pass.isBlank()) return null
    val action = "get_vod_info&vod_id=${item.xtreamId}"
    // Only the credentials are URL-encoded.
    val url = "$baseUrl/player_api.php?username=${java.net.URLEncoder.encode(user, "UTF-8")}&password=${java.net.URLEncoder.encode(pass, "UTF-8")}&action=$action"
    return runCatching {
        TrailerModeActivity.INFO_HTTP.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            val json = org.json.JSONObject(body)
            // Falls back from "info" to "movie_data" to "data".
            val info = json.optJSONObject("info") ?: json.optJSONObject("movie_data") ?: json.optJSONObject("data") ?: return null
            // Blank fields become null, cast keeps up to six names, year takes the first 19xx/20xx
            // match ("2014-05-01" gives "2014"), and ratings of "0" or "0.0" count as absent.
            TrailerModeActivity.ProviderInfo(
                overview = info.optString("plot").ifBlank { info.optString("description") }.ifBlank { info.optString("overview") }.takeIf { it.isNotBlank() },
                genre = info.optString("genre").takeIf { it.isNotBlank() },
                cast = info.optString("cast").ifBlank { info.optString("actors") }.split(",").map { it.trim() }.filter { it.isNotBlank() }.take(6),
                year = Regex("(19|20)\\d{2}").find(info.optString("releasedate").ifBlank { info.optString("release_date") }.ifBlank { info.optString("year") })?.value,
                rating = info.optString("rating").ifBlank { info.optString("imdb_rating") }.trim().takeIf { it.isNotBlank() && it != "0" && it != "0.0" }
            )
        }
    }.getOrNull()
}
