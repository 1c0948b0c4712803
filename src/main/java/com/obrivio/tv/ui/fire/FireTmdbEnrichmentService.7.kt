package com.obrivio.tv.ui.fire

import android.content.Context
import android.util.Log
import com.obrivio.tv.ui.fire.data.FireMediaCacheManager
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class FireTmdbEnrichmentService(context: Context) {
    data class CastCredit(
        val name: String,
        val character: String,
        val profileUrl: String
    )

    private val tag: String = "FireTmdbService"
    private val cacheManager = FireMediaCacheManager(context)
    private val detailsCacheHits = AtomicLong(0)
    private val videosCacheHits = AtomicLong(0)
    private val heroCacheHits = AtomicLong(0)
    private val networkCalls = AtomicLong(0)

    // Negative until loaded from the persisted prune timestamp.
    @Volatile
    private var lastPruneAtMs: Long = -1L

    private fun requestVideos(token: String, tmdbType: String, tmdbId: String, includeLanguage: Boolean): List<TrailerCandidate> {
        // Without the language filter TMDB returns videos in all languages.
        val lang = if (includeLanguage) "?language=en-US" else ""
        val url = "https://api.themoviedb.org/3/$tmdbType/$tmdbId/videos$lang"
        val request = tmdbRequest(url, token)
        // Any failure (I/O, malformed JSON) yields an empty list rather than propagating.
        return runCatching {
            http.newCall(request).execute().use { response ->
                networkCalls.incrementAndGet()
                if (!response.isSuccessful) {
                    Log.i(tag, "TMDB_VIDEOS endpoint=/$tmdbType/$tmdbId/videos http=${response.code} results=0")
                    // Returns from requestVideos directly; use still closes the response first.
                    return emptyList()
                }
                val json = JSONObject(response.body?.string().orEmpty())
                val arr = json.optJSONArray("results") ?: return emptyList()
                val official = mutableListOf<TrailerCandidate>()
                val teaser = mutableListOf<TrailerCandidate>()
                val trailer = mutableListOf<TrailerCandidate>()
                val clip = mutableListOf<TrailerCandidate>()
                val other = mutableListOf<TrailerCandidate>()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val site = item.optString("site").trim()
                    val key = item.optString("key").trim()
                    val type = item.optString("type").trim()
                    val isOfficial = item.optBoolean("official", false)
                    // Only YouTube entries with a non-blank key become candidates.
                    if (!site.equals("YouTube", ignoreCase = true) || key.isBlank()) continue
                    val candidate = TrailerCandidate(key = key, type = type, official = isOfficial, site = site)
                    // Priority: official trailers, official teasers, trailers, teasers, everything else.
                    when {
                        isOfficial && type.equals("Trailer", ignoreCase = true) -> official.add(candidate)
                        isOfficial && type.equals("Teaser", ignoreCase = true) -> teaser.add(candidate)
                        type.equals("Trailer", ignoreCase = true) -> trailer.add(candidate)
                        // Non-official teasers go into clip, which is merged fourth, after
                        // non-official trailers and before everything else.
                        type.equals("Teaser", ignoreCase = true) -> clip.add(candidate)
                        else -> other.add(candidate)
                    }
                }
                // distinctBy keeps the first occurrence, so a key listed under several types keeps
                // its highest-priority bucket.
                val merged = (official + teaser + trailer + clip + other).distinctBy { it.key }
                Log.i(
                    tag,
                    "TMDB_VIDEOS endpoint=/$tmdbType/$tmdbId/videos http=${response.code} results=${merged.size} sample=[${merged.take(3).joinToString(" | ") { candidate -> "type=${candidate.type},official=${candidate.official},site=${candidate.site},key=${candidate.key}" }}]"
                )
                merged
            }
        }.getOrDefault(emptyList())
    }

    private fun writeTimedCache(key: String, value: String, ttlMs: Long) {
        cacheManager.writeString(key = key, value = value, ttlMs = ttlMs)
        // Every cache write may trigger a prune; most writes return at the unlocked 30-day check.
        pruneCachesIfNeeded(force = false)
    }

    private fun readTimedCache(key: String): String? {
        return cacheManager.readString(
            key = key,
            ttlMs = 2_592_000_000L
        )
    }

    private fun encodeDetails(value: DetailsResult): String {
        return JSONObject().apply {
            put("httpCode", value.httpCode)
            put("title", value.title)
            put("overview", value.overview)
            put("backdropUrl", value.backdropUrl)
            put("posterUrl", value.posterUrl)
            put("year", value.year)
            put("rating", value.rating)
            put("runtimeOrSeasons", value.runtimeOrSeasons)
            put("genreIds", JSONArray(value.genreIds))
            put("tagline", value.tagline)
            put("contentRating", value.contentRating)
            put("genreNames", JSONArray(value.genreNames))
        }.toString()
    }

    private fun decodeDetails(raw: String): DetailsResult {
        // Unparseable cached text decodes to httpCode -1 with empty fields instead of throwing.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return DetailsResult(-1, "", "", "", "", "", "", "", emptyList())
        val arr = json.optJSONArray("genreIds")
        val ids = mutableListOf<Int>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val id = arr.optInt(i, -1)
                // optInt falls back to -1, so non-numeric entries are dropped along with zero and
                // negative ids.
                if (id > 0) ids.add(id)
            }
        }
        val namesArr = json.optJSONArray("genreNames")
        val names = mutableListOf<String>()
        if (namesArr != null) {
            for (i in 0 until namesArr.length()) {
                val n = namesArr.optString(i).trim()
                // Blank genre names are skipped after trimming.
                if (n.isNotBlank()) names.add(n)
            }
        }
        return DetailsResult(
            httpCode = json.optInt("httpCode", -1),
            title = json.optString("title"),
            overview = json.optString("overview"),
            backdropUrl = json.optString("backdropUrl"),
            posterUrl = json.optString("posterUrl"),
            year = json.optString("year"),
            rating = json.optString("rating"),
            runtimeOrSeasons = json.optString("runtimeOrSeasons"),
            genreIds = ids,
            tagline = json.optString("tagline"),
            contentRating = json.optString("contentRating"),
            genreNames = names
        )
    }

    private fun decodeTrailerCandidates(raw: String): List<TrailerCandidate> {
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = ArrayList<TrailerCandidate>(arr.length())
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val key = item.optString("key").trim()
            // Candidates without a key are dropped, matching what requestVideos accepts.
            if (key.isBlank()) continue
            out.add(
                TrailerCandidate(
                    key = key,
                    type = item.optString("type"),
                    official = item.optBoolean("official", false),
                    site = item.optString("site").ifBlank { "YouTube" }
                )
            )
        }
        return out
    }

    /**
     * Each counter is read separately, so the snapshot is not atomic across fields.
     */
    fun metricsSnapshot(): TmdbMetrics = TmdbMetrics(
        detailsCacheHits = detailsCacheHits.get(),
        videosCacheHits = videosCacheHits.get(),
        heroCacheHits = heroCacheHits.get(),
        networkCalls = networkCalls.get()
    )

    private fun pruneCachesIfNeeded(force: Boolean) {
        val now = System.currentTimeMillis()
        if (lastPruneAtMs < 0L) {
            val persisted = cacheManager.readString(
                key = "tmdb_cache_last_prune_at",
                ttlMs = 2_592_000_000L
            )
            // A missing or unparseable timestamp becomes 0, so the first write after install
            // prunes immediately.
            lastPruneAtMs = persisted?.toLongOrNull() ?: 0L
        }
        // 2_592_000_000 ms is 30 days. This unlocked check skips the lock on the common path; the
        // check is repeated under the lock so that concurrent writers prune only once.
        if (!force && now - lastPruneAtMs < 2_592_000_000L) return
        synchronized(this) {
            val toPrune = if (!force && now - lastPruneAtMs < 2_592_000_000L) false else true
            if (!toPrune) return
            cacheManager.prune(
                prefixes = listOf("hero_", "details_", "videos_", "credits_", "map_"),
                maxEntries = 350
            )
            // Set before persisting, so a failed write still suppresses pruning for this process.
            lastPruneAtMs = now
            cacheManager.writeString(
                key = "tmdb_cache_last_prune_at",
                value = now.toString(),
                ttlMs = 2_592_000_000L
            )
            Log.d(tag, "TMDB_CACHE_PRUNE completed")
        }
    }

}
