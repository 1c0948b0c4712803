package com.obrivio.tv.ui

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ContentIdNormalizer
import com.obrivio.tv.data.ProfileStore
import com.obrivio.tv.data.TmdbEnrichmentCache
import com.obrivio.tv.network.TmdbClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Builds the "For You" autoplay queue by interleaving:
 *   - F (fixed trailer pool from [FeaturedManifestStore])
 *   - P (personal items: each favorite / watch-later xtream_id resolved
 *        to a YouTube trailer key (via Xtream get_vod_info first, then
 *        TMDB movie/videos) and then to an mp4 via the trailer extractor)
 *   - B (backdrops from the manifest, inserted periodically)
 *
 * Algorithm:
 *   1. Read favorites + watchlater xtream_id lists.
 *   2. Resolve each xtream_id -> YT key (Xtream youtube_trailer,
 *      then TMDB movie videos). Drop items that resolve to no trailer.
 *   3. Resolve each YT key -> mp4 (extractor /resolve) and register it in
 *      [FeaturedTrailerStore].
 *   4. Interleave: 1x F, then 2x P, repeating; a backdrop is inserted
 *      after every N queue items.
 *
 * If there are no favorites/watchlater, the most recently added VOD
 * streams are used instead.
 */
object PersonalizedFeaturedQueueBuilder {

    private const val TAG = "PersonalizedFeatured"
    private const val EXTRACTOR_URL = "https://trailer-extractor.example/resolve"

    /** Concurrency cap on personal-item resolutions. */
    private const val PARALLEL_RESOLVE = 3

    /** Used when profile has zero favorites/watchlater. */
    private const val FALLBACK_TAKE = 12

    /** Limit on simultaneous in-flight resolve requests. */
    private val resolveConcurrency = Semaphore(PARALLEL_RESOLVE)

    /**
     * One lazily built client is shared by every Xtream, extractor and vod-stream call made here.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Build the personalized queue. Result shape:
     *
     *   F (trailers from manifest) ─┐
     *   P (favorites + watchlater)  ├─→ interleaved list
     *   B (background backdrops)  ─┘
     *
     * If no personal trailers resolve, returns just (F + B).
     *
     * @param backdropEveryN  Number of queue items (trailer or personal)
     *   emitted between backdrop insertions.
     */
    suspend fun build(
        ctx: Context,
        profile: ProfileStore.Profile,
        backdropEveryN: Int = 2,
    ): List<FeaturedManifestStore.Item> = withContext(Dispatchers.IO) {
        // 1) Pull resolved manifest. (F = trailer pool, B = backdrop pool)
        val snapshot = FeaturedManifestStore.current(ctx)
        val trailerPool = snapshot.items.filter { it.isTrailer }
        val backdropPool = snapshot.items.filter { it.isBackdrop }

        // 2) Pull favorites + watchlater ids.
        val prefs = AppPreferences.get(ctx)
        // distinct removes ids that are in both lists, keeping favorites first. Only when both
        // lists are empty is the recent-VOD fallback used.
        val favIds = (prefs.movieFavoriteIds + prefs.movieWatchLaterIds).distinct()
        val personalRaw: List<String> = if (favIds.isEmpty()) {
            // Fallback: most recently added VODs, resolved through the
            // same trailer path below.
            val recent = fetchLatestVodIds(ctx)
            Log.i(TAG, "profile=${profile.id} has no favorites/watchlater — using ${recent.size} fallback VODs")
            recent
        } else {
            Log.i(TAG, "profile=${profile.id} personal pool: ${favIds.size} items")
            favIds
        }

        // 3) Resolve each xtream_id -> {trailer mp4, item descriptor}.
        //    Skips anything we can't resolve (no YT trailer, no mp4).
        //    Parallelism is bounded by `resolveConcurrency`.
        val personalItems = coroutineScope {
            // One coroutine is started per id, but the object-level semaphore lets only 3 resolves
            // run at once, and that cap is shared across concurrent build calls. awaitAll keeps
            // input order, and filterNotNull drops ids with no trailer or no mp4. An exception
            // from any resolve cancels the rest and propagates out of build.
            personalRaw.map { rawId ->
                async {
                    resolveConcurrency.withPermit {
                        // isFallback is true exactly when the fallback list is in use, so recent
                        // VODs never write to the per-profile trailer cache.
                        resolvePersonal(ctx, profile, rawId, isFallback = favIds.isEmpty())
                    }
                }
            }.awaitAll().filterNotNull()
        }
        Log.i(TAG, "personal resolved: ${personalItems.size}/${personalRaw.size}")

        // 4) Shuffle personal items, seeded with the current time so the
        //    order varies between builds.
        val personalShuffled = personalItems.shuffled(Random(System.currentTimeMillis()))

        // 5) Interleave. With backdropEveryN=2 the list looks like:
        //      [F1, P1, B1, P2, F2, B2, P3, P4, B3, ...]
        //    When the trailer pool is exhausted we keep iterating
        //    through personal + backdrops alone.
        val interleaved = interleave(
            trailers = trailerPool,
            personal = personalShuffled,
            backdrops = backdropPool,
            backdropEveryN = backdropEveryN,
        )
        Log.i(
            TAG,
            "queue built: ${interleaved.size} items " +
                "(F=${trailerPool.size}, P=${personalShuffled.size}, " +
                "B=${backdropPool.size}, pattern F-P-P every-$backdropEveryN-backdrop)",
        )
        interleaved
    }

    private fun interleave(
        trailers: List<FeaturedManifestStore.Item>,
        personal: List<FeaturedManifestStore.Item>,
        backdrops: List<FeaturedManifestStore.Item>,
        backdropEveryN: Int,
    ): List<FeaturedManifestStore.Item> {
        val out = mutableListOf<FeaturedManifestStore.Item>()
        var fIdx = 0
        var pIdx = 0
        var bIdx = 0
        var sinceLastBackdrop = 0
        fun maybeEmitBackdrop() {
            // Checked after every emitted F or P item. bIdx wraps with modulo, so backdrops repeat
            // once exhausted. With an empty backdrop pool nothing is inserted, and the counter
            // just keeps growing.
            if (sinceLastBackdrop >= backdropEveryN && backdrops.isNotEmpty()) {
                out += backdrops[bIdx % backdrops.size]
                bIdx++
                sinceLastBackdrop = 0
            }
        }
        // Iterate until both F + P pools are drained (one pass).
        while (fIdx < trailers.size || pIdx < personal.size) {
            if (fIdx < trailers.size) {
                out += trailers[fIdx]; fIdx++; sinceLastBackdrop++
                maybeEmitBackdrop()
            }
            // 2x personal per trailer.
            repeat(2) {
                if (pIdx < personal.size) {
                    out += personal[pIdx]; pIdx++; sinceLastBackdrop++
                    maybeEmitBackdrop()
                }
            }
        }
        return out
    }

    /**
     * Resolve a single xtream_id to a renderable [FeaturedManifestStore.Item].
     * Returns null if we can't find a YouTube trailer for this item.
     *
     * [isFallback] is true when resolving fallback (recent) VODs; their
     * trailer keys are not cached per profile.
     */
    private suspend fun resolvePersonal(
        ctx: Context,
        profile: ProfileStore.Profile,
        rawId: String,
        isFallback: Boolean,
    ): FeaturedManifestStore.Item? {
        // Ids that normalize to blank are dropped before any lookup or network call.
        val xtreamId = ContentIdNormalizer.normalize(rawId).trim()
        if (xtreamId.isBlank()) return null
        // Try the cached trailer-YT first (cheap, no Xtream call).
        val cachedKey = ProfileTrailerCacheStore.get(ctx, profile.id, xtreamId)
        if (!cachedKey.isNullOrBlank()) {
            // A cached key whose mp4 can't be resolved drops the item; it does not fall through to
            // the Xtream or TMDB lookups.
            val mp4 = resolveYtKeyToMp4(cachedKey) ?: return null
            return mintTrailerItem(ctx, xtreamId, cachedKey, mp4)
        }
        // Fresh resolve: Xtream's get_vod_info "youtube_trailer" field
        // is tried first.
        val (xtreamYtKey, xtreamTmdbId) = fetchXtreamVodInfo(ctx, xtreamId)
        if (!xtreamYtKey.isNullOrBlank()) {
            // Cache the YT key, not the mp4 URL.
            if (!isFallback) {
                // The key is cached before the extractor runs, so it stays cached even when mp4
                // resolution then fails. Fallback VODs are never cached.
                ProfileTrailerCacheStore.put(ctx, profile.id, xtreamId, xtreamYtKey)
            }
            val mp4 = resolveYtKeyToMp4(xtreamYtKey) ?: return null
            return mintTrailerItem(ctx, xtreamId, xtreamYtKey, mp4, xtreamTmdbId)
        }
        // Fallback: TMDB movie/videos with the TMDB id from get_vod_info,
        // or from the enrichment lookup.
        val tmdbId = xtreamTmdbId ?: lookupTmdbIdViaEnrichment(xtreamId)
        if (!tmdbId.isNullOrBlank()) {
            val tmdbYtKey = fetchTmdbTrailerKey(ctx, tmdbId)
            if (!tmdbYtKey.isNullOrBlank()) {
                if (!isFallback) {
                    ProfileTrailerCacheStore.put(ctx, profile.id, xtreamId, tmdbYtKey)
                }
                val mp4 = resolveYtKeyToMp4(tmdbYtKey) ?: return null
                return mintTrailerItem(ctx, xtreamId, tmdbYtKey, mp4, tmdbId)
            }
        }
        Log.i(TAG, "no trailer found for xtreamId=$xtreamId — drop")
        return null
    }

    /**
     * Build the manifest item and register the mp4 with
     * [FeaturedTrailerStore].
     */
    private fun mintTrailerItem(
        ctx: Context,
        xtreamId: String,
        ytKey: String,
        mp4Url: String,
        tmdbHint: String? = null,
    ): FeaturedManifestStore.Item {
        // Best-effort metadata lookup from the TMDB enrichment cache.
        val entry = TmdbEnrichmentCache.movieById(xtreamId)
        // With no enrichment entry, the title is "Featured", the year is "" and both image paths
        // are null.
        val title = entry?.title?.takeIf { it.isNotBlank() } ?: "Featured"
        val year = entry?.year ?: ""
        // Keep only the path after "/p/" (as "/<rest>").
        val backdrop = entry?.backdropUrl?.let { "/" + it.substringAfterLast("/p/", "") }
        val poster = entry?.posterUrl?.let { "/" + it.substringAfterLast("/p/", "") }
        // Registered before the item is returned, so the store already has the mp4 for this
        // contentId when the item reaches the queue.
        FeaturedTrailerStore.registerResolved(xtreamId, mp4Url, ytKey)
        return FeaturedManifestStore.Item(
            kind = "trailer",
            title = title,
            tmdbId = xtreamId,
            type = "movie",
            year = year,
            posterPath = poster,
            backdropPath = backdrop,
        )
    }

    /** Fetch Xtream's get_vod_info for a VOD id, return the
     *  (youtube_trailer, tmdb_id) pair. Both null when the call fails
     *  or the field is empty. The trailer field is a YouTube URL or
     *  raw key per Xtream conventions; we accept either. */
    private fun fetchXtreamVodInfo(ctx: Context, xtreamId: String): Pair<String?, String?> {
        val prefs = AppPreferences.get(ctx)
        val base = prefs.baseUrl.trim().trimEnd('/')
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        if (base.isBlank() || user.isBlank() || pass.isBlank()) return null to null
        val url = "$base/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}" +
            "&action=get_vod_info&vod_id=$xtreamId"
        return runCatching {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return null to null
                val body = resp.body?.string().orEmpty()
                // A non-object body throws here and is caught by runCatching, which yields (null,
                // null).
                val json = JSONObject(body)
                val movieData = json.optJSONObject("movie_data")
                // info is preferred; movie_data is read only when info is absent. Both
                // fields come from the same object.
                val info = json.optJSONObject("info") ?: movieData
                val trailerRaw = info?.optString("youtube_trailer")?.trim().orEmpty()
                val ytKey = extractYouTubeKey(trailerRaw)
                val tmdbId = info?.optString("tmdb_id")?.trim()
                    ?.takeIf { it.isNotBlank() && it != "0" }
                Pair(ytKey, tmdbId)
            }
        }.getOrElse { null to null }
    }

    private fun extractYouTubeKey(raw: String): String? {
        if (raw.isBlank()) return null
        // A bare 11-character key is accepted as-is. Anything else must be a URL form that the
        // regex matches.
        if (raw.length == 11 && raw.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
            return raw
        }
        val match = Regex("""(?:v=|youtu\.be/|/embed/|/v/)([A-Za-z0-9_-]{11})""")
            .find(raw) ?: return null
        return match.groupValues[1]
    }

    /** TMDB `movie/{id}/videos` → official YouTube trailer key, else the first YouTube trailer key. */
    private fun fetchTmdbTrailerKey(ctx: Context, tmdbId: String): String? {
        val prefs = AppPreferences.get(ctx)
        val token = prefs.tmdbReadToken.trim()
        if (token.isBlank()) return null
        val tmdb = TmdbClient(token = token)
        val url = "https://api.themoviedb.org/3/movie/$tmdbId/videos?language=en-US"
        val root = runCatching { tmdb.getJsonByUrl(url) }.getOrNull() ?: return null
        val results = root.optJSONArray("results") ?: return null
        // Prefer an official YouTube trailer. Fall back to any YouTube trailer.
        var fallback: String? = null
        // Returns the first official YouTube trailer. Otherwise it returns the first YouTube
        // trailer seen, official or not. Teasers, clips and non-YouTube sites are never chosen.
        for (i in 0 until results.length()) {
            val v = results.optJSONObject(i) ?: continue
            if (!v.optString("site").equals("YouTube", true)) continue
            val ytKey = v.optString("key").trim()
            if (ytKey.isBlank()) continue
            val isOfficial = v.optBoolean("official", false)
            val isTrailer = v.optString("type").equals("Trailer", true)
            if (isTrailer && isOfficial) return ytKey
            if (isTrailer && fallback == null) fallback = ytKey
        }
        return fallback
    }

    /** Call the trailer extractor's /resolve endpoint and return the
     *  `url` field of its response. */
    private fun resolveYtKeyToMp4(ytKey: String): String? {
        if (ytKey.isBlank()) return null
        val url = "$EXTRACTOR_URL?key=$ytKey"
        return runCatching {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string().orEmpty()
                val json = JSONObject(body)
                // An "ok" that is missing or false means no mp4, even when a url field is present.
                if (!json.optBoolean("ok", false)) return null
                json.optString("url").trim().takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }

    /** Fallback source: the most recently added VOD stream_ids from
     *  Xtream's get_vod_streams. */
    private fun fetchLatestVodIds(ctx: Context): List<String> {
        val prefs = AppPreferences.get(ctx)
        val base = prefs.baseUrl.trim().trimEnd('/')
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        if (base.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()
        val url = "$base/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_vod_streams"
        return runCatching {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return emptyList()
                val body = resp.body?.string().orEmpty()
                // A body that is not a JSON array throws and yields an empty list.
                val arr = org.json.JSONArray(body)
                val items = mutableListOf<Pair<Long, String>>()
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val sid = obj.optString("stream_id").trim()
                    if (sid.isBlank()) continue
                    // An unparsable "added" counts as 0, so that stream sorts last. The sort is
                    // stable, so ties keep server order.
                    val added = obj.optString("added").trim().toLongOrNull() ?: 0L
                    items += added to sid
                }
                items.sortedByDescending { it.first }
                    .take(FALLBACK_TAKE)
                    .map { it.second }
            }
        }.getOrElse { emptyList() }
    }

    /** Enrichment-based TMDB id lookup; not available yet, always null. */
    private fun lookupTmdbIdViaEnrichment(xtreamId: String): String? {
        return null
    }
}
