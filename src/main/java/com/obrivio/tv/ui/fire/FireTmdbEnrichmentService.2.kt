package com.obrivio.tv.ui.fire

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FireTmdbEnrichmentService(private val context: Context) {
    private val tag = "FireTmdbEnrichment"
    private val prefs = AppPreferences(context)
    private val creditsMutexMap = ConcurrentHashMap<String, Mutex>()

    // Cache-hit/total-call counters over the TMDB enrichment paths.
    private val detailsCacheHits = java.util.concurrent.atomic.AtomicLong()
    private val networkCalls = java.util.concurrent.atomic.AtomicLong()

    /**
     * The OkHttp-style execute() call blocks, so the whole lookup runs on the IO dispatcher.
     */
    suspend fun getPhotoUrls(item: FireContentItem, maxItems: Int): List<String> = withContext(Dispatchers.IO) {
        val token = prefs.tmdbReadToken.trim()
        if (token.isBlank()) return@withContext emptyList()
        val mediaType = mediaTypeFor(item.type) ?: return@withContext emptyList()
        // Without a stored TMDB id, enrichHero resolves one. If that also leaves the id blank, the
        // result is an empty list.
        val cast = if (item.tmdbId.isNotBlank()) item else enrichHero(item).item
        val id = cast.tmdbId.trim()
        if (id.isBlank()) return@withContext emptyList()
        // Image lists are not cached, so every call makes a network request.
        val url = "https://api.themoviedb.org/3/$mediaType/$id/images"
        val request = tmdbRequest(url, token)
        try {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                val payload = org.json.JSONObject(response.body?.string().orEmpty())
                val images = payload.optJSONArray("backdrops") ?: return@withContext emptyList()
                val out = ArrayList<String>(maxItems)
                for (i in 0 until images.length()) {
                    val obj = images.optJSONObject(i) ?: continue
                    val path = obj.optString("file_path").trim()
                    if (path.isBlank()) continue
                    out.add("https://image.tmdb.org/t/p/w1280$path")
                    // A maxItems of zero or less still allows one URL.
                    if (out.size >= maxItems.coerceAtLeast(1)) break
                }
                out
            }
        } catch (_: Throwable) {
            // Any failure, including malformed JSON, gives an empty list instead of an exception.
            emptyList()
        }
    }

    suspend fun getCastNames(item: FireContentItem, maxItems: Int = 20): List<String> = withContext(Dispatchers.IO) {
        val token = prefs.tmdbReadToken.trim()
        if (token.isBlank()) return@withContext emptyList()
        val mediaType = mediaTypeFor(item.type) ?: return@withContext emptyList()
        val cast = if (item.tmdbId.isNotBlank()) item else enrichHero(item).item
        val id = cast.tmdbId.trim()
        if (id.isBlank()) return@withContext emptyList()
        // The media type is part of the key so a movie and a show with the same id don't share an
        // entry.
        val cacheKey = "credits_${mediaType}_$id"

        // Fast path: serve from cache without acquiring the per-key mutex.
        readTimedCache(cacheKey)?.let { cached ->
            detailsCacheHits.incrementAndGet()
            // An unparsable cached value makes this block yield null. The call then falls through
            // to the locked path and refetches.
            val arr = runCatching { org.json.JSONArray(cached) }.getOrElse { return@let null }
            val fromCache = ArrayList<String>(maxItems)
            for (i in 0 until arr.length()) {
                val name = arr.optString(i).trim()
                if (name.isNotBlank()) {
                    fromCache.add(name)
                    // coerceAtLeast(1) means a maxItems of 0 still returns one name.
                    if (fromCache.size >= maxItems.coerceAtLeast(1)) break
                }
            }
            Log.i(tag, "TMDB_CREDITS endpoint=/$mediaType/$id/credits http=cache castCount=${fromCache.size}")
            return@withContext fromCache
        }

        // Per-key lock: only one coroutine fetches credits for a given key at a time,
        // preventing redundant network calls.
        val lock = creditsMutexMap.getOrPut(cacheKey) { Mutex() }
        runCatching {
            lock.withLock {
                // Re-check cache after winning the mutex (another coroutine may have just populated it).
                readTimedCache(cacheKey)?.let { cached ->
                    detailsCacheHits.incrementAndGet()
                    // As above, a corrupt entry falls through to the network request.
                    val arr = runCatching { org.json.JSONArray(cached) }.getOrElse { return@let null }
                    val fromCache = ArrayList<String>(maxItems)
                    for (i in 0 until arr.length()) {
                        val name = arr.optString(i).trim()
                        if (name.isNotBlank()) {
                            fromCache.add(name)
                            if (fromCache.size >= maxItems.coerceAtLeast(1)) break
                        }
                    }
                    Log.i(tag, "TMDB_CREDITS endpoint=/$mediaType/$id/credits http=cache castCount=${fromCache.size}")
                    return@withLock fromCache
                }
                // Network call.
                val url = "https://api.themoviedb.org/3/$mediaType/$id/credits?language=en-US"
                var network = emptyList<String>()
                try {
                    http.newCall(tmdbRequest(url, token)).execute().use { response ->
                        networkCalls.incrementAndGet()
                        if (!response.isSuccessful) {
                            Log.i(tag, "TMDB_CREDITS endpoint=/$mediaType/$id/credits http=${response.code} castCount=0")
                            // Failed responses are not cached, so the next call retries.
                            return@withLock emptyList()
                        }
                        val payload = org.json.JSONObject(response.body?.string().orEmpty())
                        val cast = payload.optJSONArray("cast") ?: return@withLock emptyList()
                        val out = ArrayList<String>(maxItems)
                        for (i in 0 until cast.length()) {
                            val obj = cast.optJSONObject(i) ?: continue
                            val name = obj.optString("name").trim()
                            if (name.isBlank()) continue
                            out.add(name)
                            if (out.size >= maxItems.coerceAtLeast(1)) break
                        }
                        Log.i(tag, "TMDB_CREDITS endpoint=/$mediaType/$id/credits http=${response.code} castCount=${out.size}")
                        network = out
                    }
                } catch (_: Throwable) { }
                // Persist a non-empty result with a 30-day TTL so we do not re-fetch.
                if (network.isNotEmpty()) {
                    val json = org.json.JSONArray(network).toString()
                    // 30 days = 30 × 86,400,000 ms = 2,592,000,000 ms.
                    writeTimedCache(cacheKey, json, 30L * 24 * 60 * 60 * 1000L)
                }
                return@withLock network
            }
        }.getOrElse { emptyList() }
    }
}
