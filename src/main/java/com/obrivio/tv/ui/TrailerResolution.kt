package com.obrivio.tv.ui

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ProfileStore
import com.obrivio.tv.network.TmdbClient
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Resolves a catalog item (Xtream VOD/Series id) to a playable MP4 trailer URL that
 * ExoPlayer can use as a direct media item.
 *
 * Two layers:
 *
 *   1. Trailer key discovery.
 *      - Pull the YouTube key and tmdb_id from Xtream's get_vod_info / get_series_info response.
 *      - Fall back to TMDb /videos (by tmdb_id) or a TMDb title search with release year.
 *
 *   2. MP4 extraction from the YouTube key, via the tmdb-keyed cache in
 *      `TrailerService` and the extractor service.
 *
 * Callers get back a [Resolved] when they can surface something to a video player,
 * or `null` when nothing could be resolved.
 */
object TrailerResolution {

    /**
     * One lazily built client serves both xtream and extractor calls so connections are reused. A
     * request waits at most 8 s to connect and 15 s per read.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    data class Resolved(
        val mp4Url: String,
        val ytKey: String,
        /** Optional TMDb poster path the caller can stash (eg. FeaturedTrailerStore). */
        val posterPath: String? = null,
        val tmdbId: String? = null
    )

    // Shared extractor endpoint. Every resolver sends ?key=<ytKey> here.
    private const val EXTRACTOR_URL = "https://media-resolver.example/resolve"

    private const val TAG = "TrailerResolution"

    /**
     * Resolve a catalog item to a playable MP4 URL.
     * @param xtreamId Xtream vod_id for movies, series_id for series.
     * @param type "movie" or "tv".
     * @param writeCache when false, no new entry is written to the per-profile key cache.
     * @param title title for TMDb title-fallback when xtream has no tmdb_id; cleaned before searching.
     * @param year release year string for title-fallback (e.g. "2024").
     * @param tmdbIdHint pre-resolved tmdb_id. When present, the tmdb-keyed trailer cache is
     * checked first, and it is used as a TMDb fallback when xtream yields nothing.
     * Returns null when we couldn't resolve a trailer.
     */
    suspend fun resolveCatalogItem(
        ctx: Context,
        xtreamId: String,
        type: String = "movie",
        writeCache: Boolean = true,
        title: String? = null,
        year: String? = null,
        tmdbIdHint: String? = null
    ): Resolved? = withContext(Dispatchers.IO) {
        // A blank id returns null before any cache or network access.
        if (xtreamId.isBlank()) return@withContext null

        // With no selected profile this is empty, and the per-profile key cache is neither read
        // nor written.
        val profileId = ProfileStore(ctx).getSelectedProfile()?.id.orEmpty()

        // Fast path: if TrailerService already resolved this tmdbId hint via any path, we're done.
        if (!tmdbIdHint.isNullOrBlank()) {
            // A hint hit returns before any network call. ytKey is empty here because the
            // tmdb-keyed cache yields only the MP4 URL, so the catalog entry is registered with an
            // empty key too.
            TrailerService.resolveCached(ctx, tmdbIdHint, type)?.let { cachedMp4 ->
                FeaturedTrailerStore.registerResolvedForCatalog(xtreamId, cachedMp4, "")
                return@withContext Resolved(
                    mp4Url = cachedMp4,
                    ytKey = "",
                    posterPath = null,
                    tmdbId = tmdbIdHint
                )
            }
        }

        // Per-profile cached YouTube key — avoids refetching xtream info every visit.
        if (profileId.isNotBlank()) {
            // A blank cached key is treated as a miss.
            ProfileTrailerCacheStore.get(ctx, profileId, xtreamId)?.takeIf { it.isNotBlank() }?.let { cachedKey ->
                extractMp4(cachedKey)?.let { cachedMp4 ->
                    FeaturedTrailerStore.registerResolvedForCatalog(xtreamId, cachedMp4, cachedKey)
                    return@withContext Resolved(
                        mp4Url = cachedMp4,
                        ytKey = cachedKey,
                        posterPath = null,
                        tmdbId = null
                    )
                }
                // Cached key no longer extractable: fall through and re-resolve.
                Log.i(TAG, "cached key for $xtreamId no longer extractable; continuing")
            }
        }

        // Step 1: Xtream info API call (numeric ids only) → trailer ytKey and catalog-supplied tmdb_id.
        val (xtreamKey, xtreamTmdbId) = if (xtreamId.all { it.isDigit() })
            // Non-numeric ids skip the xtream call, leaving both values null so only the TMDb
            // paths can succeed.
            fetchXtreamInfo(ctx, xtreamId, type)
        else Pair<String?, String?>(null, null)

        if (!xtreamKey.isNullOrBlank()) {
            if (writeCache && profileId.isNotBlank()) {
                // The key is stored before extraction is tried, so a key that fails extraction
                // stays cached. On the next visit it is tried again, and the lookup above falls
                // through when it fails.
                ProfileTrailerCacheStore.put(ctx, profileId, xtreamId, xtreamKey)
            }
            // Once xtream supplies a key, an extraction failure ends the whole resolve with null.
            // The TMDb and title fallbacks below are not tried in that case.
            val mp4 = extractMp4(xtreamKey) ?: return@withContext null
            FeaturedTrailerStore.registerResolvedForCatalog(xtreamId, mp4, xtreamKey)
            return@withContext Resolved(
                mp4Url = mp4,
                ytKey = xtreamKey,
                posterPath = null,
                tmdbId = null
            )
        }

        // Step 2: Xtream had a tmdb_id but no trailer — TMDb fallback using it.
        if (!xtreamTmdbId.isNullOrBlank()) {
            val tmdbKey = fetchTmdbTrailerKey(ctx, xtreamTmdbId, type)
            if (!tmdbKey.isNullOrBlank()) {
                if (writeCache && profileId.isNotBlank()) {
                    ProfileTrailerCacheStore.put(ctx, profileId, xtreamId, tmdbKey)
                }
                // Passing the tmdb id lets mp4For use the tmdb-keyed cache and walk alternate keys
                // if this one fails.
                val mp4 = mp4For(ctx, xtreamTmdbId, type, tmdbKey) ?: return@withContext null
                FeaturedTrailerStore.registerResolvedForCatalog(xtreamId, mp4, tmdbKey)
                return@withContext Resolved(
                    mp4Url = mp4,
                    ytKey = tmdbKey,
                    posterPath = null,
                    tmdbId = null
                )
            }
        }

        // Step 2b: tmdbIdHint (skips the title search when present).
        if (!tmdbIdHint.isNullOrBlank()) {
            val tmdbKey = fetchTmdbTrailerKey(ctx, tmdbIdHint, type)
            if (!tmdbKey.isNullOrBlank()) {
                if (writeCache && profileId.isNotBlank()) {
                    ProfileTrailerCacheStore.put(ctx, profileId, xtreamId, tmdbKey)
                }
                val mp4 = mp4For(ctx, tmdbIdHint, type, tmdbKey) ?: return@withContext null
                FeaturedTrailerStore.registerResolvedForCatalog(xtreamId, mp4, tmdbKey)
                return@withContext Resolved(
                    mp4Url = mp4,
                    ytKey = tmdbKey,
                    posterPath = null,
                    tmdbId = tmdbIdHint
                )
            }
        }

        // Step 3: Xtream had nothing and the tmdbId hint wasn't useful either —
        // search TMDb by cleaned title.
        if (!title.isNullOrBlank()) {
            // Cleaning can empty the title, for example "EN - (2011)"; the search is then skipped.
            val cleaned = cleanTitleForSearch(title)
            if (cleaned.isNotBlank()) {
                val hit = searchTmdbUsByTitle(ctx, cleaned, type, year)
                if (hit != null) {
                    val tmdbKey = fetchTmdbTrailerKey(ctx, hit.id, type)
                    if (!tmdbKey.isNullOrBlank()) {
                        if (writeCache && profileId.isNotBlank()) {
                            ProfileTrailerCacheStore.put(ctx, profileId, xtreamId, tmdbKey)
                        }
                        val mp4 = mp4For(ctx, hit.id, type, tmdbKey) ?: return@withContext null
                        FeaturedTrailerStore.registerResolvedForCatalog(xtreamId, mp4, tmdbKey)
                        return@withContext Resolved(
                            mp4Url = mp4,
                            ytKey = tmdbKey,
                            posterPath = hit.posterPath,
                            tmdbId = hit.id
                        )
                    }
                }
            }
        }

        Log.i(TAG, "no trailer found for xtreamId=$xtreamId type=$type title=$title")
        null
    }

    /**
     * Strips common Xtream VOD-name prefixes so TMDb search resolves:
     *   "EN - Mike"                  -> "Mike"
     *   "UK - Teen Wolf (2011)"      -> "Teen Wolf"
     *   "US: Spider-Man"             -> "Spider-Man"
     * Retains words like "The" in "The Batman".
     */
    internal fun cleanTitleForSearch(raw: String): String {
        // For example, "FR | Amelie (2001)" becomes "Amelie". The prefix must be 2 to 4 uppercase
        // letters, so "The - Batman" is left intact.
        var t = raw
        // Leading provider prefix "XX - " / "XX: " / "XX | " etc. (2-4 letter country code).
        t = t.replace(Regex("""^[A-Z]{2,4}\s*[-|:]\s*"""), "")
        // Trailing "(YYYY)" year marker we already pass as a parameter.
        t = t.replace(Regex("""\s*\(\d{4}\)\s*$"""), "")
        return t.trim()
    }

    /**
     * The id is kept as text because it feeds URL paths and the tmdb-keyed cache directly.
     */
    internal data class TmdbHit(val id: String, val posterPath: String?)

    /**
     * TMDb title search. Prefers the English-language hit (original_language == "en")
     * so international remakes don't collide with the wrong title.
     * Falls back to the first TMDb result if no English match.
     */
    internal fun searchTmdbUsByTitle(
        ctx: Context,
        title: String,
        type: String,
        year: String?
    ): TmdbHit? {
        val token = AppPreferences.get(ctx).tmdbReadToken.trim()
        /**
         * Without a TMDb read token the title search is not attempted.
         */
        if (token.isBlank()) return null
        val client = TmdbClient(token)
        val endpoint = if (type == "tv") "search/tv" else "search/movie"
        /**
         * Encoded as form data, so spaces become '+', e.g. "Teen Wolf" -> "Teen+Wolf".
         */
        val encoded = URLEncoder.encode(title, "UTF-8")
        // Year param narrows matches for reboots / same-name collisions — year for
        // movies, first_air_date_year for TV, so one helper handles both.
        val yearParam = if (year != null && year.matches(Regex("""\d{4}"""))) {
            val key = if (type == "tv") "first_air_date_year" else "year"
            "&$key=$year"
        } else ""
        val url = "https://api.themoviedb.org/3/$endpoint?query=$encoded&language=en-US&region=US&include_adult=false$yearParam"
        return try {
            val json = client.getJsonByUrl(url) ?: return null
            val results = json.optJSONArray("results") ?: return null
            if (results.length() == 0) return null
            // First pass: prefer English-original TMDb entry.
            for (i in 0 until results.length()) {
                val item = results.optJSONObject(i) ?: continue
                val lang = item.optString("original_language", "").lowercase()
                if (lang != "en") continue
                val idValue = item.optString("id").trim()
                // optString turns a numeric JSON id into text. A missing or zero id is skipped so
                // it never reaches the /videos call.
                if (idValue.isNotBlank() && idValue != "0") {
                    val poster = item.optString("poster_path").trim()
                    return TmdbHit(id = idValue, posterPath = poster.ifBlank { null })
                }
            }
            // Second pass: first hit as a fallback even if it isn't English.
            val first = results.optJSONObject(0) ?: return null
            val id = first.optString("id").trim()
            if (id.isBlank() || id == "0") return null
            val poster = first.optString("poster_path").trim()
            TmdbHit(id = id, posterPath = poster.ifBlank { null })
        } catch (_: Throwable) {
            null
        }
    }

    /** Raw Xtream info fetch. Returns (youtubeKey, tmdb_id). */
    private fun fetchXtreamInfo(ctx: Context, xtreamId: String, type: String): Pair<String?, String?> {
        val prefs = AppPreferences.get(ctx)
        val base = prefs.baseUrl.trim().trimEnd('/')
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        // Without all three credentials no request is made, and the caller falls through to the
        // TMDb paths.
        if (base.isBlank() || user.isBlank() || pass.isBlank()) return Pair<String?, String?>(null, null)
        val action = if (type == "tv") "get_series_info&series_id=$xtreamId" else "get_vod_info&vod_id=$xtreamId"
        val url = "$base/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=$action"
        return try {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return Pair<String?, String?>(null, null)
                val body = resp.body?.string() ?: return Pair<String?, String?>(null, null)
                val root = JSONObject(body)
                // get_vod_info nests fields under movie_data and get_series_info under info. The
                // root object is read when neither is present.
                val obj = root.optJSONObject("movie_data") ?: root.optJSONObject("info") ?: root
                val ytKey = extractYouTubeKey(obj.optString("youtube_trailer").trim())
                val tmdbId = obj.optString("tmdb_id").trim().ifBlank { null }
                    ?.let { if (it == "0") null else it }
                Pair<String?, String?>(ytKey, tmdbId)
            }
        } catch (_: Throwable) {
            Pair<String?, String?>(null, null)
        }
    }

    /**
     * Accepts either a bare 11-char YouTube videoId or a full YouTube URL and returns
     * just the videoId. Provider values vary — some are plain IDs, some are `watch?v=`
     * URLs, some are short URLs.
     */
    private fun extractYouTubeKey(raw: String): String? {
        if (raw.isBlank()) return null
        // Fast path: plain 11-char id (letters, digits, -, _).
        if (raw.length == 11 && raw.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
            return raw
        }
        // URL forms: "watch?v=<id>", "youtu.be/<id>", "/embed/<id>", "/v/<id>"
        Regex("""(?:v=|youtu\.be/|/embed/|/v/)([A-Za-z0-9_-]{11})""")
            .find(raw)?.groupValues?.getOrNull(1)?.let { return it }
        return null
    }

    /**
     * TMDb /videos endpoint — trailer key discovery.
     * Bias toward official trailers in English; factors in `type: Trailer` +
     * `official: true`.
     */
    internal fun fetchTmdbTrailerKey(ctx: Context, tmdbId: String, type: String): String? =
        // 1. Prefer English-language entries.
        fetchTmdbTrailerKeyForLang(ctx, tmdbId, type, "en-US")
        // 2. Fall back to any language (untagged catalog call) when English
        //    has nothing.
            ?: fetchTmdbTrailerKeyForLang(ctx, tmdbId, type, null)

    /**
     * Like [fetchTmdbTrailerKey] but returns EVERY trailer-eligible YouTube videoId
     * we can find, ranked by preference (official trailer → trailer → teaser; other
     * video types are skipped). Within a rank, English results come first. Used for
     * "retry-on-failure" — if extraction of the first key fails, the caller can walk
     * down the list and try each alternate before giving up.
     */
    private fun fetchTmdbTrailerKeys(ctx: Context, tmdbId: String, type: String): List<String> {
        val token = AppPreferences.get(ctx).tmdbReadToken.trim()
        if (token.isBlank()) return emptyList()
        val client = TmdbClient(token)
        val endpoint = if (type == "tv") "tv" else "movie"

        // key -> best (lowest) rank seen so far; insertion order breaks ties.
        val ranks = LinkedHashMap<String, Int>()

        fun collect(lang: String?) {
            val langSuffix = if (lang != null) "?language=$lang" else ""
            try {
                val json = client.getJsonByUrl(
                    "https://api.themoviedb.org/3/$endpoint/$tmdbId/videos$langSuffix"
                ) ?: return
                val results = json.optJSONArray("results") ?: return
                for (i in 0 until results.length()) {
                    val obj = results.optJSONObject(i) ?: continue
                    if (!obj.optString("site").equals("YouTube", true)) continue
                    val key = obj.optString("key").trim().ifBlank { null } ?: continue
                    val typeName = obj.optString("type")
                    val isOfficial = obj.optBoolean("official", false)
                    val rank = when {
                        typeName.equals("Trailer", true) && isOfficial -> 0
                        typeName.equals("Trailer", true) -> 1
                        typeName.equals("Teaser", true) -> 2
                        else -> continue  // Skip clips, featurettes, etc.
                    }
                    val existing = ranks[key]
                    if (existing == null || rank < existing) ranks[key] = rank
                }
            } catch (_: Throwable) {
            }
        }

        // Run both language queries and merge. English first so it wins ties.
        collect("en-US")
        // A key returned by both calls keeps its better rank and its English insertion position. A
        // failure in either call is swallowed, so the other call's keys are still returned.
        collect(null)

        // Lower rank sorts first: official trailer, then trailer, then teaser.
        return ranks.entries.sortedBy { it.value }.map { it.key }
    }

    /**
     * Only "Trailer" entries count here. Teasers are ignored, unlike in fetchTmdbTrailerKeys. An
     * official trailer returns at once; otherwise the first unofficial one is returned, else null.
     */
    private fun fetchTmdbTrailerKeyForLang(
        ctx: Context,
        tmdbId: String,
        type: String,
        receivedLanguage: String?
    ): String? {
        val token = AppPreferences.get(ctx).tmdbReadToken.trim()
        if (token.isBlank()) return null
        val client = TmdbClient(token)
        val endpoint = if (type == "tv") "tv" else "movie"
        val lang = receivedLanguage?.let { "?language=$it" } ?: ""
        val url = "https://api.themoviedb.org/3/$endpoint/$tmdbId/videos$lang"
        return try {
            val json = client.getJsonByUrl(url) ?: return null
            val results = json.optJSONArray("results") ?: return null
            var firstTrailer: String? = null
            for (i in 0 until results.length()) {
                val obj = results.optJSONObject(i) ?: continue
                val site = obj.optString("site")
                if (!site.equals("YouTube", ignoreCase = true)) continue
                val key = obj.optString("key").trim().ifBlank { null } ?: continue
                val t = obj.optString("type")
                val isTrailer = t.equals("Trailer", ignoreCase = true)
                val isOfficial = obj.optBoolean("official", false)
                if (isTrailer && isOfficial) return key   // exact hit, exit early
                if (isTrailer && firstTrailer == null) firstTrailer = key
            }
            firstTrailer
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Public variant for callers that already hold a YouTube key and want it resolved
     * through the extractor. Null on any failure.
     */
    suspend fun resolveYoutubeKey(ytKey: String): String? =
        withContext(Dispatchers.IO) { extractMp4(ytKey) }

    /**
     * Order is tmdb-keyed cache, then the given key, then TMDb alternates. The given key is
     * skipped among the alternates so it is never extracted twice.
     */
    private suspend fun mp4For(ctx: Context, tmdbId: String?, type: String, ytKey: String): String? {
        // Fast path — tmdb-keyed cache.
        if (!tmdbId.isNullOrBlank()) {
            // An exception from the cache lookup counts as a miss, so extraction still runs.
            val cached = runCatching { TrailerService.resolveCached(ctx, tmdbId, type) }.getOrNull()
            if (!cached.isNullOrBlank()) return cached
        }
        // Try the provided key first.
        extractMp4(ytKey)?.let { return it }
        // If it failed, enumerate alternate YouTube videoIds for this title on TMDb and
        // walk them in preference order until one can be extracted.
        if (!tmdbId.isNullOrBlank()) {
            val alternates = fetchTmdbTrailerKeys(ctx, tmdbId, type)
            for (alt in alternates) {
                if (alt == ytKey) continue
                extractMp4(alt)?.let { url ->
                    Log.i(TAG, "multi-key fallback recovered tmdbId=$tmdbId via alt key")
                    return url
                }
            }
        }
        return null
    }

    /**
     * Blocking call on the shared client, so callers run it inside Dispatchers.IO. A result needs
     * an HTTP success, "ok": true and a non-blank "url"; anything else, including exceptions,
     * yields null.
     */
    private fun extractMp4(ytKey: String): String? {
        if (ytKey.isBlank()) return null
        return try {
            val url = "$EXTRACTOR_URL?key=$ytKey"
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                val json = JSONObject(body)
                if (!json.optBoolean("ok", false)) return null
                json.optString("url").trim().ifBlank { null }
            }
        } catch (_: Throwable) {
            null
        }
    }
}
