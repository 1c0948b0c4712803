package com.obrivio.tv.watchparty

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Giphy v1 REST client.
 *
 * - **No SDK dependency.** Raw OkHttp + org.json.
 *
 * - **API key**: Giphy keys identify the *app*, not a user, so the key is
 *   baked in rather than asked from the user.
 */
object GiphyClient {
    private const val TAG = "GiphyClient"
    private const val BASE = "https://api.giphy.com/v1/gifs"

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private val apiKey: String get() = "YOUR_GIPHY_API_KEY"

    /** True when a non-blank API key is available. */
    val isConfigured: Boolean get() = apiKey.isNotBlank()

    data class GifResult(
        val id: String,
        val title: String,
        /** A smaller rendition URL, used for previews. */
        val previewUrl: String,
        /** The original-size URL, or the preview URL when none is given. */
        val fullUrl: String,
    )

    /** Featured / trending GIFs. Paginated by giphy's `offset` param. */
    fun featured(limit: Int = 24, offset: Int = 0): List<GifResult> = runCatching {
        val url = "$BASE/trending?api_key=$apiKey&limit=$limit&offset=$offset&rating=pg"
        request(url)
    }.getOrElse { e ->
        Log.w(TAG, "featured failed", e)
        emptyList()
    }

    /**
     * Network errors, timeouts and parse exceptions are logged and become an empty list, so
     * callers see failure the same as "no results".
     */
    fun search(query: String, limit: Int = 24, offset: Int = 0): List<GifResult> = runCatching {
        // URLEncoder form-encodes, so "funny cat" becomes "funny+cat", which the query string
        // reads as a space.
        val q = URLEncoder.encode(query, "UTF-8")
        val url = "$BASE/search?api_key=$apiKey&q=$q&limit=$limit&offset=$offset&rating=pg"
        request(url)
    }.getOrElse { e ->
        Log.w(TAG, "search($query) failed", e)
        emptyList()
    }

    private fun request(url: String): List<GifResult> {
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .build()
        // execute() blocks the calling thread, so callers must run off the main thread. use closes
        // the response on both the early return and the parse path.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // The query string carries the API key, so it stays out of the log.
                Log.w(TAG, "HTTP ${resp.code} for ${url.substringBefore('?')}")
                return emptyList()
            }
            return parse(resp.body?.string().orEmpty())
        }
    }

    private fun parse(body: String): List<GifResult> {
        if (body.isBlank()) return emptyList()
        val out = mutableListOf<GifResult>()
        // Unparseable JSON gives an empty list instead of throwing.
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
        val data = root.optJSONArray("data") ?: return emptyList()
        for (i in 0 until data.length()) {
            // Malformed entries are skipped one by one, so a single bad item never empties the
            // whole page.
            val it = data.optJSONObject(i) ?: continue
            val id = it.optString("id")
            if (id.isBlank()) continue
            // optString gives "" when the title is absent, so titles may be empty.
            val title = it.optString("title")
            val images = it.optJSONObject("images") ?: continue
            // Preview = fixed_height_small, then fixed_height, then original.
            // Full = original, falling back to the preview.
            val previewUrl = images.optJSONObject("fixed_height_small")
                ?.optString("url")
                ?.takeIf { it.isNotBlank() }
                ?: images.optJSONObject("fixed_height")
                    ?.optString("url")
                    ?.takeIf { it.isNotBlank() }
                ?: images.optJSONObject("original")
                    ?.optString("url")
                    ?.takeIf { it.isNotBlank() }
                ?: continue
            // Never blank, because previewUrl is non-blank or the entry was skipped.
            val fullUrl = images.optJSONObject("original")
                ?.optString("url")
                ?.takeIf { it.isNotBlank() }
                ?: previewUrl
            out += GifResult(id, title, previewUrl, fullUrl)
        }
        return out
    }
}
