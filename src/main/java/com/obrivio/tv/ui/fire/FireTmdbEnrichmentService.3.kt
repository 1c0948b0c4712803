package com.obrivio.tv.ui.fire

import android.content.SharedPreferences
import com.obrivio.tv.data.AppPreferences
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class FireTmdbEnrichmentService(
    private val prefs: AppPreferences,
    private val reviewPrefs: SharedPreferences,
    private val networkCalls: AtomicLong
) {
    suspend fun getCastCredits(item: FireContentItem, maxItems: Int = 12): List<CastCredit> = withContext(Dispatchers.IO) {
        val token = prefs.getTmdbReadToken().trim()
        if (token.isBlank()) return@withContext emptyList()
        val mediaType = mediaTypeFor(item.type) ?: return@withContext emptyList()
        val resolved = if (item.tmdbId.isNotBlank()) item else enrichHero(item).item
        val tmdbId = resolved.tmdbId.trim()
        if (tmdbId.isBlank()) return@withContext emptyList()
        // The media type is part of the key because movie and TV ids are separate TMDB namespaces.
        val cacheKey = "credits_detail_${mediaType}_$tmdbId"
        val cached = readTimedCache(cacheKey)
        if (cached != null) {
            // An unparsable cache entry is ignored and the credits are fetched again from the
            // network.
            val arr = runCatching { JSONArray(cached) }.getOrNull()
            if (arr != null) {
                val cachedCredits = ArrayList<CastCredit>(maxItems)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val name = obj.optString("name").trim()
                    if (name.isBlank()) continue
                    cachedCredits.add(
                        CastCredit(
                            name = name,
                            character = obj.optString("character").trim(),
                            profileUrl = obj.optString("profileUrl").trim()
                        )
                    )
                    // The cap is at least one, so a zero or negative maxItems still returns the
                    // first named credit.
                    if (cachedCredits.size >= maxOf(maxItems, 1)) break
                }
                return@withContext cachedCredits
            }
        }
        val request = tmdbRequest("https://api.themoviedb.org/3/$mediaType/$tmdbId/credits?language=en-US", token)
        // Any network or JSON failure here gives an empty list. The call counter also counts
        // non-successful responses.
        runCatching {
            http.newCall(request).execute().use { response ->
                networkCalls.incrementAndGet()
                if (!response.isSuccessful) return@use emptyList<CastCredit>()
                val root = JSONObject(response.body?.string().orEmpty())
                val cast = root.optJSONArray("cast") ?: return@use emptyList()
                val out = ArrayList<CastCredit>(maxItems)
                val cachePayload = JSONArray()
                for (i in 0 until cast.length()) {
                    val member = cast.optJSONObject(i) ?: continue
                    val name = member.optString("name").trim()
                    if (name.isBlank()) continue
                    val character = member.optString("character").trim()
                    val path = member.optString("profile_path").trim()
                    val profileUrl = if (path.isNotBlank()) "https://image.tmdb.org/t/p/w342$path" else ""
                    out.add(
                        CastCredit(
                            name = name,
                            character = character,
                            profileUrl = profileUrl
                        )
                    )
                    cachePayload.put(
                        JSONObject().apply {
                            put("name", name)
                            put("character", character)
                            put("profileUrl", profileUrl)
                        }
                    )
                    // Same floor of one as the cached path, so cached and fresh results are cut at
                    // the same size.
                    if (out.size >= maxOf(maxItems, 1)) break
                }
                // An empty cast is never cached, so titles with no credits are asked for again on
                // every call.
                if (cachePayload.length() > 0) {
                    // Credits are kept for 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
                    writeTimedCache(cacheKey, cachePayload.toString(), 30L * 24L * 60L * 60L * 1000L)
                }
                out
            }
        }.getOrDefault(emptyList())
    }

    suspend fun getGenreIds(item: FireContentItem): Set<Int> = withContext(Dispatchers.IO) {
        val token = prefs.getTmdbReadToken().trim()
        if (token.isBlank()) return@withContext emptySet()
        val mediaType = mediaTypeFor(item.type) ?: return@withContext emptySet()
        val resolved = if (item.tmdbId.isNotBlank()) item else enrichCore(item, includeTrailer = false).item
        val tmdbId = resolved.tmdbId.trim()
        if (tmdbId.isBlank()) return@withContext emptySet()
        fetchDetailsJson(token, mediaType, tmdbId).genreIds.toSet()
    }

    suspend fun getMatchReview(item: FireContentItem): MatchReview = withContext(Dispatchers.IO) {
        val token = prefs.getTmdbReadToken().trim()
        val mediaType = mediaTypeFor(item.type)
        if (token.isBlank() || mediaType == null) {
            // Without a token or a known media type, nothing is searched and the item is not
            // flagged for review.
            return@withContext MatchReview(false, item.title, item.year, item.rating, item.runtime, item.tmdbId, 0.2, item.confidence)
        }
        val aliases = buildItemAliases(item)
        val query = encodePath(item.title.stripTitleYearNoise())
        val yearParam = item.year.toIntOrNull()?.let { y ->
            if (mediaType == "movie") "&year=$y" else "&first_air_date_year=$y"
        }.orEmpty()
        val searchRequest = tmdbRequest(
            url = "https://api.themoviedb.org/3/search/$mediaType?query=$query$yearParam&include_adult=false&language=en-US&page=1",
            token = token
        )
        // This method has no runCatching, so request or parse failures propagate to the caller.
        val results = http.newCall(searchRequest).execute().use { response ->
            networkCalls.incrementAndGet()
            val root = JSONObject(response.body?.string().orEmpty())
            root.optJSONArray("results") ?: JSONArray()
        }
        val top = (0 until results.length())
            .mapNotNull { i ->
                val candidate = results.optJSONObject(i) ?: return@mapNotNull null
                val title = (candidate.optString("title").ifBlank { candidate.optString("name") }).trim()
                val date = (candidate.optString("release_date").ifBlank { candidate.optString("first_air_date") }).trim()
                // A candidate gets one extra point if it has a date of at least four characters.
                // It gets none if the whole date parses as an integer above the current year.
                val aliveScore = when {
                    date.length < 4 -> 0
                    date.toIntOrNull()?.let { it > currentYear() } == true -> 0
                    else -> 1
                }
                ScoredHit(titleSimilarity(aliases, title, date) + aliveScore, candidate)
            }
            .sortedByDescending { it.score }

        val policy = confidencePolicyFor(item)
        // A manually approved id wins only if it appears in this search's results; otherwise the
        // top-scored hit is used.
        val approvedId = (reviewPrefs.getString("approved_tmdb_${item.id}", "") ?: "").trim()
        val best = if (approvedId.isNotBlank()) {
            top.firstOrNull { it.candidate.optInt("id", 0).toString() == approvedId } ?: top.firstOrNull()
        } else {
            top.firstOrNull()
        }
        if (best == null) {
            // No search hit flags the item for review with the same fallback confidence of 0.2.
            return@withContext MatchReview(true, item.title, item.year, item.rating, item.runtime, item.tmdbId, 0.2, item.confidence)
        }
        val candidate = best.candidate
        val id = candidate.optInt("id", 0)
        if (id <= 0) {
            return@withContext MatchReview(true, item.title, item.year, item.rating, item.runtime, item.tmdbId, 0.2, item.confidence)
        }
        val details = fetchDetailsJson(token, mediaType, id.toString())
        val resolvedTitle = details.title.ifBlank {
            candidate.optString("title").ifBlank { candidate.optString("name") }
        }.ifBlank { item.title }
        val resolvedYear = if (details.year.isNotBlank()) details.year else item.year
        // The second match01 argument differs by policy, so the same score can give a different
        // confidence.
        val confidence = when {
            policy.verySelectiveMatching -> match01(best.score, 46)
            policy.trickyRetroMatching -> match01(best.score, 54)
            else -> match01(best.score, 42)
        }
        // Branch order matters. Selective matching below the low threshold becomes NEEDS REVIEW
        // before the generic LOW MATCH check. At or above the high threshold, the item's own label
        // is kept.
        val status = when {
            policy.verySelectiveMatching && confidence < policy.lowConfidenceThreshold -> "NEEDS REVIEW"
            policy.trickyRetroMatching && confidence < policy.lowConfidenceThreshold -> "LOW MATCH"
            confidence < policy.lowConfidenceThreshold -> "LOW MATCH"
            confidence < policy.highConfidenceThreshold -> "MATCHED"
            else -> item.confidence.ifBlank { "MATCHED" }
        }
        // A stored approval suppresses the review flag even when confidence is below the low
        // threshold.
        MatchReview(
            needsReview = approvedId.isBlank() && confidence < policy.lowConfidenceThreshold,
            matchedTitle = resolvedTitle,
            matchedYear = resolvedYear,
            matchedRating = details.rating,
            matchedRuntime = details.runtime,
            matchedTmdbId = id.toString(),
            matchConfidence = confidence,
            displayConfidence = status
        )
    }

    fun approveMatch(itemId: String, tmdbId: String) {
        // The item id is stored untrimmed so it matches the key read in getMatchReview.
        if (itemId.isBlank() || tmdbId.isBlank()) return
        reviewPrefs.edit()
            .putString("approved_tmdb_$itemId", tmdbId.trim())
            .apply()
    }
}
