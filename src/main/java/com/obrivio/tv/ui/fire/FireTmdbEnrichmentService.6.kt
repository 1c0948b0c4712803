package com.obrivio.tv.ui.fire

import android.content.SharedPreferences
import com.obrivio.tv.ui.fire.data.FireMediaCacheManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * 30 days = 2,592,000,000 ms.
 */
private const val DETAILS_CACHE_TTL_MS = 1000L * 60L * 60L * 24L * 30L
private const val CACHE_HERO_EXTRAS_TTL_MS = 1000L * 60L * 60L * 24L * 30L

internal class FireTmdbEnrichmentService(
    private val reviewPrefs: SharedPreferences,
    private val cacheManager: FireMediaCacheManager,
    private val detailsMutexMap: ConcurrentHashMap<String, Mutex>,
    private val detailsCacheHits: AtomicLong,
    private val networkCalls: AtomicLong,
) {

    suspend fun fetchDetailsJson(
        token: String,
        mediaType: String,
        tmdbId: String,
    ): DetailsResult {
        val key = "details_${mediaType}_$tmdbId"
        val cached = readTimedCache(key)
        if (cached != null) {
            // Hits are counted at both checks, outside and inside the lock.
            detailsCacheHits.incrementAndGet()
            return decodeDetails(cached)
        }
        // There is one mutex per cache key. Requests for the same title are serialized, while
        // different titles can fetch in parallel.
        val mutex = detailsMutexMap.getOrPut(key) { Mutex() }
        // Any exception, whether from the network, JSON parsing or the cache, becomes httpCode -1
        // with all fields empty.
        return runCatching {
            mutex.withLock {
                // A second read under the lock is needed because another coroutine may have filled
                // this key while this one waited. Without it, each waiter would repeat the same
                // network request.
                val cachedAgain = readTimedCache(key)
                if (cachedAgain != null) {
                    detailsCacheHits.incrementAndGet()
                    return@withLock decodeDetails(cachedAgain)
                }
                // append_to_response=release_dates brings the certification data in the same request.
                val req = tmdbRequest(
                    url = "https://api.themoviedb.org/3/$mediaType/$tmdbId?language=en-US&append_to_response=release_dates",
                    token = token,
                )
                // The call is counted only once a response arrives, so requests that throw before
                // responding are not counted.
                val result = http.newCall(req).execute().use { resp ->
                    networkCalls.incrementAndGet()
                    if (!resp.isSuccessful) {
                        DetailsResult(resp.code, "", "", "", "", "", "", "", emptyList())
                    } else {
                        val obj = JSONObject(resp.body?.string().orEmpty())
                        val title = if (mediaType == "movie") obj.optString("title").trim() else obj.optString("name").trim()
                        val summary = obj.optString("overview").trim()
                        val backdropPath = obj.optString("backdrop_path").trim()
                        val posterPath = obj.optString("poster_path").trim()
                        val year = if (mediaType == "movie") {
                            // The year is the first four characters of the date, e.g. "2019-05-03"
                            // -> "2019". A missing date gives "".
                            obj.optString("release_date").take(4).trim()
                        } else {
                            obj.optString("first_air_date").take(4).trim()
                        }
                        val ratingRaw = obj.optDouble("vote_average", 0.0)
                        // A zero or missing vote gives "". Otherwise it has one decimal, e.g. 7.46
                        // -> "7.5", and the separator follows the default locale.
                        val rating = if (ratingRaw > 0.0) String.format("%.1f", ratingRaw) else ""
                        val runtime = if (mediaType == "movie") {
                            val mins = obj.optInt("runtime", 0)
                            if (mins > 0) "$mins" + "m" else ""
                        } else {
                            val s = obj.optInt("number_of_seasons", 0)
                            if (s > 0) "$s Seasons" else ""
                        }
                        val genres = obj.optJSONArray("genres")
                        val genreIds = mutableListOf<Int>()
                        if (genres != null) {
                            for (i in 0 until genres.length()) {
                                val g = genres.optJSONObject(i)
                                // Entries that aren't objects, or whose id is missing or not
                                // positive, are skipped.
                                val id = g?.optInt("id", -1) ?: -1
                                if (id > 0) genreIds.add(id)
                            }
                        }
                        val tagline = obj.optString("tagline").trim()

                        // Extract full genre names from the same genres array.
                        val genreNames = mutableListOf<String>()
                        if (genres != null) {
                            for (i in 0 until genres.length()) {
                                val g = genres.optJSONObject(i)
                                val name = g?.optString("name").orEmpty().trim()
                                if (name.isNotBlank()) genreNames.add(name)
                            }
                        }

                        // US certification extracted from the append_to_response=release_dates payload.
                        val cert = runCatching {
                            val relDates = obj.optJSONObject("release_dates")
                            val results = relDates?.optJSONArray("results")
                            var found = ""
                            if (results != null) {
                                outer@ for (i in 0 until results.length()) {
                                    val entry = results.optJSONObject(i) ?: continue
                                    if (entry.optString("iso_3166_1") == "US") {
                                        val dates = entry.optJSONArray("release_dates") ?: continue
                                        for (j in 0 until dates.length()) {
                                            val d = dates.optJSONObject(j) ?: continue
                                            val c = d.optString("certification").trim()
                                            if (c.isNotBlank()) { found = c; break@outer }
                                        }
                                        // Only the first "US" entry is examined. If none of its
                                        // dates has a certification, the search ends with "".
                                        break
                                    }
                                }
                            }
                            found
                        }.getOrDefault("")

                        DetailsResult(
                            httpCode = resp.code,
                            title = title,
                            summary = summary,
                            backdropUrl = if (backdropPath.isNotBlank()) "https://image.tmdb.org/t/p/w1280$backdropPath" else "",
                            posterUrl = if (posterPath.isNotBlank()) "https://image.tmdb.org/t/p/w780$posterPath" else "",
                            year = year,
                            rating = rating,
                            runtime = runtime,
                            genreIds = genreIds,
                            tagline = tagline,
                            certification = cert,
                            genreNames = genreNames,
                        )
                    }
                }
                // Non-success responses are cached too, so an empty result with its HTTP code is
                // served for this key until the TTL expires. Thrown exceptions skip this write and
                // are not cached.
                writeTimedCache(key, encodeDetails(result), DETAILS_CACHE_TTL_MS)
                result
            }
        }.getOrDefault(DetailsResult(-1, "", "", "", "", "", "", "", emptyList()))
    }

    private fun readCache(itemId: String): JSONObject? {
        // A blank id never reaches the cache, so it can't share the bare "hero_" key.
        if (itemId.isBlank()) return null
        val raw = cacheManager.readString("hero_$itemId", CACHE_HERO_EXTRAS_TTL_MS)
            ?: return null
        // Unparseable stored JSON is treated as a cache miss.
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    private fun writeCache(itemId: String, payload: JSONObject) {
        if (itemId.isBlank()) return
        cacheManager.writeString("hero_$itemId", payload.toString(), CACHE_HERO_EXTRAS_TTL_MS)
        // The size check runs after every hero write.
        pruneCachesIfNeeded(false)
    }

    fun mediaTypeFor(type: FireContentType): String? {
        return when (type) {
            FireContentType.MOVIE -> "movie"
            FireContentType.SERIES -> "tv"
            // Live content has no TMDB media type.
            FireContentType.LIVE -> null
        }
    }

    fun readManualApprovedTmdbId(itemId: String): String {
        // Returns "" when no approval is stored.
        return reviewPrefs.getString("approved_tmdb_" + itemId, "").orEmpty().trim()
    }

}
