/*
 * Supplies the item list for attract mode. loadAttractItems tries TVDB trending titles when an API
 * key is stored; if there is no key, the request fails or TVDB returns nothing, it reads the JSON
 * array that seedFromLocalDock saved in a private SharedPreferences file. That same saved array
 * also acts as the library: an item is flagged isInLibrary when its normalized title matches a
 * saved title. The nested client logs in once per instance, keeps the bearer token, and makes
 * blocking OkHttp calls through the shared client.
 */
package com.obrivio.tv.ui.attract

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.XtreamClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class AttractDataSource(private val context: Context) {

    private val prefs = AppPreferences.get(context)
    /**
     * Holds one JSON array string under localKey, used both as the fallback item source and as the
     * set of library titles.
     */
    private val localSp: SharedPreferences by lazy { context.getSharedPreferences("hudson_attract_local", Context.MODE_PRIVATE) }
    private val localKey = "items_v1"

    /**
     * Persists up to 40 items locally so attract mode has something to render
     * when TVDB is not configured or fails.
     */
    fun seedFromLocalDock(dock: List<AttractItem>) {
        val arr = JSONArray()
        // Only the first 40 dock items are kept, and the new array replaces whatever was stored
        // before.
        dock.take(40).forEach { it ->
            arr.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("type", it.type)
                    put("title", it.title)
                    // Null optional fields are stored as empty strings; loadLocalFallback turns
                    // them back into null through ifBlank.
                    put("posterUrl", it.posterUrl ?: "")
                    put("overview", it.overview ?: "")
                    put("year", it.year ?: "")
                }
            )
        }
        localSp.edit().putString(localKey, arr.toString()).apply()
    }

    /**
     * The result is empty only when TVDB gives nothing and the local store has no titled entries.
     */
    suspend fun loadAttractItems(): List<AttractItem> {
        // A preferences getter that throws counts as no key, so the local path is used.
        val tvdbKey = runCatching { prefs.tvdbApiKey }.getOrNull()?.trim().orEmpty()
        if (tvdbKey.isNotBlank()) {
            runCatching {
                val client = TvdbClient(tvdbKey)
                val trending = client.getTrendingMixed(limit = 30)
                val library = loadLocalLibraryTitles()
                val mapped = trending.map {
                    it.copy(isInLibrary = library.contains(normalize(it.title)))
                }
                // An empty trending list falls through to the local items.
                if (mapped.isNotEmpty()) return mapped
            }.onFailure { Log.e("AttractDataSource", "TVDB load failed, falling back to local.", it) }
        }
        return loadLocalFallback()
    }

    private fun loadLocalFallback(): List<AttractItem> {
        val payload = localSp.getString(localKey, "")?.trim().orEmpty()
        if (payload.isBlank()) return emptyList()
        val library = loadLocalLibraryTitles()
        // Malformed stored JSON is read as an empty array rather than thrown.
        val arr = runCatching { JSONArray(payload) }.getOrElse { JSONArray() }
        val out = mutableListOf<AttractItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val title = o.optString("title").trim()
            val type = o.optString("type").trim().lowercase(Locale.getDefault())
            val posterUrl = o.optString("posterUrl").trim().ifBlank { null }
            val year = o.optString("year").trim().ifBlank { null }
            val overview = o.optString("overview").trim().ifBlank { null }
            // A missing id becomes type plus index, e.g. "series_3" for the fourth entry; any type
            // other than exactly "series" is stored as "movie".
            val id = o.optString("id").trim().ifBlank { "${type}_$i" }
            // Untitled entries are skipped after their id is built, so generated ids keep their
            // original array positions.
            if (title.isBlank()) continue
            out.add(
                AttractItem(
                    id = id,
                    type = if (type == "series") "series" else "movie",
                    title = title,
                    posterUrl = posterUrl,
                    overview = overview,
                    year = year,
                    isInLibrary = library.contains(normalize(title))
                )
            )
        }
        return out
    }

    /**
     * Reads the same stored array as loadLocalFallback, so the library is simply the titles last
     * passed to seedFromLocalDock.
     */
    private fun loadLocalLibraryTitles(): Set<String> {
        val payload = localSp.getString(localKey, "")?.trim().orEmpty()
        if (payload.isBlank()) return emptySet()
        val arr = runCatching { JSONArray(payload) }.getOrElse { JSONArray() }
        val out = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val title = o.optString("title").trim()
            if (title.isNotBlank()) out.add(normalize(title))
        }
        return out
    }

    /**
     * Lowercases the string, removes every character outside a-z, digits and space, then collapses
     * runs of spaces. For example, "Spider-Man:  Far From Home" becomes "spiderman far from home".
     * Accented letters are dropped rather than folded.
     */
    private fun normalize(s: String): String {
        return s.lowercase(Locale.getDefault())
            .replace(Regex("[^a-z0-9 ]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private class TvdbClient(private val apiKey: String) {
        private var bearer: String? = null

        /**
         * If the login response has no token, bearer stays null and later GET requests are sent
         * without an Authorization header.
         */
        private fun ensureToken() {
            if (!bearer.isNullOrBlank()) return
            val login = JSONObject().put("apikey", apiKey).toString()
            val resp = postJson("https://api4.thetvdb.com/v4/login", login)
            val token = resp.optJSONObject("data")?.optString("token")?.trim().orEmpty()
            if (token.isNotBlank()) bearer = token
        }

        /**
         * The title comes from name, falling back to title, and the poster from image, falling
         * back to poster. A type containing "series" becomes "series" and anything else "movie";
         * the caller sets isInLibrary.
         */
        fun getTrendingMixed(limit: Int): List<AttractItem> {
            ensureToken()
            val root = getJson("https://api4.thetvdb.com/v4/lists/trending?limit=$limit")
            val data = root.optJSONArray("data") ?: JSONArray()
            val out = mutableListOf<AttractItem>()
            for (i in 0 until data.length()) {
                val o = data.optJSONObject(i) ?: continue
                val title = o.optString("name").trim().ifBlank { o.optString("title").trim() }
                if (title.isBlank()) continue
                val type = o.optString("type").trim().lowercase(Locale.getDefault())
                val posterUrl = o.optString("image").trim().ifBlank { o.optString("poster").trim() }.ifBlank { null }
                val year = o.optString("year").trim().ifBlank { null }
                val overview = o.optString("overview").trim().ifBlank { null }
                val id = o.optString("id").trim().ifBlank { "${type}_$i" }
                out.add(
                    AttractItem(
                        id = id,
                        type = if (type.contains("series")) "series" else "movie",
                        title = title,
                        posterUrl = posterUrl,
                        overview = overview,
                        year = year,
                        isInLibrary = false
                    )
                )
            }
            return out
        }

        /**
         * A non-2xx status throws with the code and body, and a non-object body makes JSONObject
         * throw; loadAttractItems catches both.
         */
        private fun getJson(url: String): JSONObject {
            val req = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .apply { bearer?.let { header("Authorization", "Bearer $it") } }
                .build()
            val resp = XtreamClient.sharedHttpClient.newCall(req).execute()
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw RuntimeException("TVDB GET ${resp.code}: $body")
            return JSONObject(body)
        }

        /**
         * Same error handling as getJson but without a bearer header; its only caller is the login
         * in ensureToken.
         */
        private fun postJson(url: String, json: String): JSONObject {
            val media = "application/json".toMediaType()
            val req = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .post(json.toRequestBody(media))
                .build()
            val resp = XtreamClient.sharedHttpClient.newCall(req).execute()
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw RuntimeException("TVDB POST ${resp.code}: $body")
            return JSONObject(body)
        }
    }
}
