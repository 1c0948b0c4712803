/*
 * Looks up TMDB data for provider movie and series items. It matches each item to a TMDB id and
 * fills in title, artwork, overview, rating, genres, US certification and logo, and it also
 * supplies trailer keys, cast and backdrop photo lists. enrichCore is the hub: the public hero,
 * tile, trailer, photo, cast and genre calls resolve a missing TMDB id through it or through
 * enrichHero, then send their own requests built by tmdbRequest. Results are kept in
 * FireMediaCacheManager under hero_, details_, videos_ and credits_ keys, and the cache-writing
 * helpers prune once 30 days have passed since the last recorded prune. Per-key mutexes make
 * concurrent callers for one details, videos or name-only credits key wait for a single fetch and
 * then read its cached result.
 */
package com.obrivio.tv.ui.fire

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.fire.data.FireMediaCacheManager
import com.obrivio.tv.ui.remote.TrafficHttpClients
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class FireTmdbEnrichmentService(
    context: Context
) {
    private val tag = "FIRE_TMDB"
    /**
     * Only the application context is stored; the cache manager and both preference stores below
     * are created from it.
     */
    private val appContext = context.applicationContext
    /**
     * This is a getter, so TrafficHttpClients.background() is called on every access instead of
     * the client being held in a field; each request below reads http at the moment it is sent.
     */
    internal val http: OkHttpClient get() = TrafficHttpClients.background()
    /**
     * Every lookup method reads the TMDB token from these preferences on each call, so a changed
     * token takes effect without rebuilding the service.
     */
    internal val prefs = AppPreferences.get(appContext)
    /**
     * A separate private preferences file that only stores manual TMDB id approvals, one string
     * per provider item id under the approved_tmdb_ prefix (see approveMatch and
     * readManualApprovedTmdbId).
     */
    private val reviewPrefs = appContext.getSharedPreferences("hudson_fire_tmdb_review", Context.MODE_PRIVATE)

    // Tokens starting with "eyJ" are JWT read-access tokens sent as a Bearer header;
    // anything else is treated as an API key and appended to the query string.
    private fun tmdbRequest(url: String, token: String): Request {
        // The token is trimmed before each use, so surrounding whitespace from settings never
        // reaches the header or the query string.
        val isBearer = token.trim().startsWith("eyJ")
        // An api_key already in the URL is left alone. Example: with a plain key,
        // ".../movie/5/credits?language=en-US" gets "&api_key=" plus the key, while
        // ".../movie/5/images" gets "?api_key=" because it has no query yet.
        val finalUrl = if (!isBearer && !url.contains("api_key=")) {
            url + (if (url.contains("?")) "&" else "?") + "api_key=" + token.trim()
        } else {
            url
        }
        return Request.Builder()
            .url(finalUrl)
            .get()
            .addHeader("Accept", "application/json")
            .apply {
                // Bearer tokens go only in this header, and their URL stays unchanged.
                if (isBearer) addHeader("Authorization", "Bearer ${token.trim()}")
            }
            .build()
    }
    /**
     * Scores a provider title and year against one TMDB candidate at a time; enrichCore accepts a
     * result only at confidence 0.62 or above.
     */
    internal val matcher = FireProviderTmdbMatcher()
    /**
     * A persistent string cache shared by all lookups: hero_, details_, videos_, credits_ and
     * credits_detail_ entries, the videos miss markers and the last-prune timestamp.
     */
    private val cacheManager = FireMediaCacheManager(appContext)
    /**
     * One Mutex per cache key, created on first use; Kotlin's getOrPut on a ConcurrentMap returns
     * the instance already stored, so all callers racing on one key lock the same Mutex.
     */
    private val detailsMutexMap = ConcurrentHashMap<String, Mutex>()
    private val videosMutexMap = ConcurrentHashMap<String, Mutex>()
    /**
     * Only getCastNames uses this map; getCastCredits fetches without taking a lock.
     */
    private val creditsMutexMap = ConcurrentHashMap<String, Mutex>()

    // Cache-hit/total-call counters over the TMDB enrichment paths.
    private val detailsCacheHits = java.util.concurrent.atomic.AtomicLong()
    /**
     * Counts reads served from the videos_ cache in getBestTrailerCandidates, both before and
     * after taking the key's Mutex.
     */
    private val videosCacheHits = AtomicLong(0L)
    /**
     * Counts enrichCore calls that found a hero_ entry, whether or not that entry still held a
     * tmdbId.
     */
    private val heroCacheHits = AtomicLong(0L)
    /**
     * Incremented once per TMDB response in fetchDetailsJson, requestVideos, getCastNames and
     * getCastCredits. A call that throws before a response arrives is not counted, and neither are
     * getPhotoUrls requests or TmdbClient searches.
     */
    private val networkCalls = AtomicLong(0L)

    @Volatile
    private var lastPruneAtMs: Long = -1L

    /**
     * Runs enrichCore on the IO dispatcher without a trailer lookup and passes the bundle
     * positionally into FireHeroModel, so the argument order must match that constructor. With
     * includeTrailer false, every path of enrichCore yields a null trailerKey, although
     * videosCount can still carry a count stored in a cached hero entry.
     */
    suspend fun enrichHero(item: FireContentItem): FireHeroModel = withContext(Dispatchers.IO) {
        val bundle = enrichCore(item = item, includeTrailer = false)
        FireHeroModel(
            bundle.item,
            bundle.trailerKey,
            bundle.logoUrl,
            bundle.matchSource,
            bundle.detailsEndpointUsed,
            bundle.videosEndpointUsed,
            bundle.videosCount
        )
    }

    suspend fun enrichTiles(items: List<FireContentItem>, maxItems: Int = 60): Map<String, FireContentItem> =
        withContext(Dispatchers.IO) {
            // Items beyond maxItems are dropped before any work, so with the default at most 60
            // lookups run.
            val list = items.take(maxItems)
            val out = HashMap<String, FireContentItem>()
            // supervisorScope keeps one failing async from cancelling its siblings. Each failure
            // is then swallowed at await, so that item is simply absent from the returned map.
            supervisorScope {
                // Blank ids are skipped because the result map is keyed by id and readCache and
                // writeCache ignore blank ids.
                val jobs = list.mapNotNull { item ->
                    if (item.id.isBlank()) return@mapNotNull null
                    async {
                        item.id to enrichCore(item = item, includeTrailer = false).item
                    }
                }
                jobs.forEach { job ->
                    val pair = runCatching { job.await() }.getOrNull()
                    // Results are stored in list order, so when two items share an id the later
                    // item's enrichment replaces the earlier one.
                    if (pair != null) out[pair.first] = pair.second
                }
            }
            out
        }

    /**
     * A manual prune with a larger per-prefix limit than the automatic pass in
     * pruneCachesIfNeeded, which keeps 350 and also covers map_. Which entries are kept is decided
     * inside FireMediaCacheManager.
     */
    fun pruneEnrichmentCache(maxEntriesPerPrefix: Int = 3_000) {
        cacheManager.prune(
            listOf(
                "hero_",
                "details_",
                "credits_",
                "videos_"
            ),
            maxEntriesPerPrefix
        )
    }

    /**
     * Candidates come back best first, so the first key is the preferred trailer. The result is
     * null when there is no token, the item is LIVE, no TMDB id resolves or no YouTube video
     * exists.
     */
    suspend fun getTrailerKey(item: FireContentItem): String? = withContext(Dispatchers.IO) {
        getTrailerCandidates(item).firstOrNull()?.key
    }

    /**
     * Uses the item's own tmdbId when present, without any matcher check; otherwise enrichCore
     * resolves one, which may need search requests. The candidate list itself comes from
     * getBestTrailerCandidates and is cached per media type and id.
     */
    suspend fun getTrailerCandidates(item: FireContentItem): List<TrailerCandidate> = withContext(Dispatchers.IO) {
        val token = prefs.tmdbReadToken.trim()
        if (token.isBlank()) return@withContext emptyList()
        val mediaType = mediaTypeFor(item.type) ?: return@withContext emptyList<TrailerCandidate>()
        Log.i(tag, "TMDB_TRAILER_LOOKUP_START providerId=${item.id} title=${item.title} mediaType=$mediaType")
        Log.i(tag, "TRAILER_LOOKUP_START itemId=${item.id} title=${item.title} mediaType=$mediaType")
        val resolved = if (item.tmdbId.isNotBlank()) item else enrichCore(item, includeTrailer = false).item
        val resolvedTmdbId = resolved.tmdbId.trim()
        Log.i(tag, "TMDB_TRAILER_TMDB_ID providerId=${item.id} providerTmdbId=${item.tmdbId} resolvedTmdbId=${resolvedTmdbId}")
        Log.i(tag, "TRAILER_TMDB_ID itemId=${item.id} resolvedTmdbId=${resolvedTmdbId}")
        // An item that enrichCore could not match ends here with an empty list, not an error.
        if (resolvedTmdbId.isBlank()) {
            Log.i(tag, "TMDB_TRAILER_UNAVAILABLE_REASON reason=no_tmdb_id providerId=${item.id} title=${item.title} type=${item.type}")
            Log.i(tag, "TRAILER_UNAVAILABLE_REASON itemId=${item.id} reason=no_tmdb_id")
            return@withContext emptyList<TrailerCandidate>()
        }
        Log.i(tag, "TMDB_TRAILER_FETCH providerId=${item.id} title=${item.title} type=${item.type} providerTmdbId=${item.tmdbId} resolvedTmdbId=${resolvedTmdbId} endpoint=/$mediaType/$resolvedTmdbId/videos")
        val candidates = getBestTrailerCandidates(
            token = token,
            tmdbId = resolvedTmdbId,
            mediaType = mediaType
        )
        Log.i(tag, "TMDB_TRAILER_VIDEO_COUNT endpoint=/$mediaType/$resolvedTmdbId/videos count=${candidates.size}")
        Log.i(tag, "TRAILER_VIDEO_COUNT itemId=${item.id} count=${candidates.size}")
        candidates
    }

    companion object {
        private const val KEY_LAST_PRUNE_AT = "tmdb_cache_last_prune_at"
        private const val MAX_CREDITS_CACHE_ENTRIES = 350
        private const val MAX_DETAILS_CACHE_ENTRIES = 350
        private const val MAX_HERO_CACHE_ENTRIES = 500
        private const val MAX_VIDEOS_CACHE_ENTRIES = 350
        /**
         * 2,592,000,000 ms is 30 days; pruneCachesIfNeeded skips pruning until this much time has
         * passed since the last recorded prune.
         */
        private const val PRUNE_INTERVAL_MS = 2592000000L
        private const val TTL_7D_MS = 604800000L
        private const val TTL_30D_MS = 2592000000L
        /**
         * Passed to cacheManager.touch whenever enrichCore reads a hero_ entry, both on a full hit
         * and on the missing-tmdbId path; its effect on expiry is decided by
         * FireMediaCacheManager.
         */
        private const val TTL_TOUCH_EXTEND_MS = 2592000000L
        /**
         * 900,000 ms is 15 minutes. This is the TTL argument used both to write and to read the
         * videos miss markers in getBestTrailerCandidates.
         */
        private const val TTL_VIDEOS_MISS_MS = 900000L

        // Matches leading provider, language and region tags such as "NF - " or "EN | " in titles.
        internal val PROVIDER_PREFIX_RE = Regex(
            "^(?:(?:NF|NFLX|D\\+|DSNP|P\\+|PRMNT|AMZN|PRIME|HBO|MAX|HULU|APPLE|ATV\\+|ATVP|PPV|SHO|STZ|TUBI|PCOK|PLUTO|PEACOCK|PARA|STAR|DISC|ESPN|SPORT|CINE|MOVIE|KIDS|NEWS|EN|ENG|ES|ESP|LAT|PT|POR|FR|FRE|DE|DEU|IT|ITA|AR|ARB|TR|TUR|RU|RUS|NL|PL|HI|HIN|ZH|CHN|KO|KOR|JA|JPN|TH|VI|SA|GR|HU|RO|CZ|SK|SUB|DUB|CC|MULTI|INT|USA|UK|GB|AU|CA|MX|IN|NG|ZA|BR)\\s*[-\u2013\u2014:|/]\\s*|[A-Za-z]\\+\\s*[-\u2013\u2014:|/]\\s*|\\S+\\s*\\|\\s*)+",
            RegexOption.IGNORE_CASE
        )
    }

    /**
     * Returns up to maxItems w1280 backdrop URLs in the order of the response's backdrops array.
     * Nothing is cached here, so every call sends the images request. A maxItems of 0 or less
     * still yields one URL when any backdrop exists: with maxItems 0, the first path is added,
     * then 1 >= 1 stops the loop.
     */
    suspend fun getPhotoUrls(item: FireContentItem, maxItems: Int): List<String> = withContext(Dispatchers.IO) {
        val token = prefs.tmdbReadToken.trim()
        if (token.isBlank()) return@withContext emptyList()
        val mediaType = mediaTypeFor(item.type) ?: return@withContext emptyList()
        // Resolution goes through enrichHero, which also writes this item's hero_ entry when it
        // finds a match.
        val resolved = if (item.tmdbId.isNotBlank()) item else enrichHero(item).item
        val id = resolved.tmdbId.trim()
        if (id.isBlank()) return@withContext emptyList()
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
                    if (out.size >= maxItems.coerceAtLeast(1)) break
                }
                out
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Returns cast names in the order of the response's cast array. The JSON array cached under
     * credits_<type>_<id> holds only the names kept under the maxItems of the call that fetched
     * them, so a later call with a larger limit still gets at most that many from the cache.
     */
    suspend fun getCastNames(item: FireContentItem, maxItems: Int = 20): List<String> = withContext(Dispatchers.IO) {
        val token = prefs.tmdbReadToken.trim()
        if (token.isBlank()) return@withContext emptyList()
        val mediaType = mediaTypeFor(item.type) ?: return@withContext emptyList()
        val resolved = if (item.tmdbId.isNotBlank()) item else enrichHero(item).item
        val id = resolved.tmdbId.trim()
        if (id.isBlank()) return@withContext emptyList()
        val cacheKey = "credits_${mediaType}_$id"

        // Fast path: serve from cache without acquiring the per-key mutex.
        readTimedCache(cacheKey)?.let { cached ->
            detailsCacheHits.incrementAndGet()
            // A corrupt cached array makes let yield null, so the call falls through to the locked
            // fetch instead of returning.
            val arr = runCatching { org.json.JSONArray(cached) }.getOrElse { return@let null }
            val fromCache = ArrayList<String>(maxItems)
            for (i in 0 until arr.length()) {
                val name = arr.optString(i).trim()
                if (name.isNotBlank()) {
                    fromCache.add(name)
                    // Blank names are skipped before counting, so maxItems limits non-blank names;
                    // a maxItems of 0 still returns one name.
                    if (fromCache.size >= maxItems.coerceAtLeast(1)) break
                }
            }
            Log.i(tag, "TMDB_CREDITS endpoint=/$mediaType/$id/credits http=cache castCount=${fromCache.size}")
            return@withContext fromCache
        }

        // Per-key lock: only one coroutine fetches credits for a given key at a time,
        // preventing redundant network calls.
        val lock = creditsMutexMap.getOrPut(cacheKey) { Mutex() }
        // runCatching around the lock turns any exception escaping the locked block into an empty
        // list.
        runCatching {
            lock.withLock {
                // Re-check cache after winning the mutex (another coroutine may have just populated it).
                readTimedCache(cacheKey)?.let { cached ->
                    detailsCacheHits.incrementAndGet()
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
                // This stays empty when the request throws or the payload is not valid JSON, so
                // nothing is written to the cache below.
                var network = emptyList<String>()
                try {
                    http.newCall(tmdbRequest(url, token)).execute().use { response ->
                        networkCalls.incrementAndGet()
                        // A non-success response returns at once without caching, so the next call
                        // sends the request again.
                        if (!response.isSuccessful) {
                            Log.i(tag, "TMDB_CREDITS endpoint=/$mediaType/$id/credits http=${response.code} castCount=0")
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
                    writeTimedCache(cacheKey, json, FireMediaCacheManager.TTL_CREDITS_MS)
                }
                return@withLock network
            }
        }.getOrElse { emptyList() }
    }
    /**
     * Fetches names, characters and w342 profile image URLs under its own key
     * credits_detail_<type>_<id>, kept apart from the name-only array of getCastNames; that key
     * still begins with credits_, one of the prefixes passed to prune. No Mutex is taken, so
     * concurrent calls for one title may each send the request.
     */
    suspend fun getCastCredits(item: FireContentItem, maxItems: Int = 12): List<CastCredit> = withContext(Dispatchers.IO) {
        val token = prefs.getTmdbReadToken().trim()
        if (token.isBlank()) return@withContext emptyList()
        val mediaType = mediaTypeFor(item.type) ?: return@withContext emptyList()
        val resolved = if (item.tmdbId.isNotBlank()) item else enrichHero(item).item
        val tmdbId = resolved.tmdbId.trim()
        if (tmdbId.isBlank()) return@withContext emptyList()
        val cacheKey = "credits_detail_${mediaType}_$tmdbId"
        val cached = readTimedCache(cacheKey)
        if (cached != null) {
            // An unreadable cached value is ignored, and the credits are fetched again.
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
                    // maxOf(maxItems, 1) makes a limit of 0 or below keep one credit, matching
                    // getCastNames.
                    if (cachedCredits.size >= maxOf(maxItems, 1)) break
                }
                return@withContext cachedCredits
            }
        }
        val request = tmdbRequest("https://api.themoviedb.org/3/$mediaType/$tmdbId/credits?language=en-US", token)
        runCatching {
            http.newCall(request).execute().use { response ->
                networkCalls.incrementAndGet()
                // return@use ends only the use block; its empty list becomes the result through
                // runCatching, and nothing is cached.
                if (!response.isSuccessful) return@use emptyList<CastCredit>()
                val root = JSONObject(response.body?.string().orEmpty())
                val cast = root.optJSONArray("cast") ?: return@use emptyList()
                val out = ArrayList<CastCredit>(maxItems)
                // The cache payload is built in step with out, so it holds the same truncated
                // list; a later call with a larger maxItems still gets at most this many from the
                // cache.
                val cachePayload = JSONArray()
                for (i in 0 until cast.length()) {
                    val member = cast.optJSONObject(i) ?: continue
                    val name = member.optString("name").trim()
                    if (name.isBlank()) continue
                    val character = member.optString("character").trim()
                    val path = member.optString("profile_path").trim()
                    // Members without a profile_path keep an empty profileUrl rather than being
                    // dropped.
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
                    if (out.size >= maxOf(maxItems, 1)) break
                }
                if (cachePayload.length() > 0) {
                    writeTimedCache(cacheKey, cachePayload.toString(), FireMediaCacheManager.TTL_CREDITS_MS)
                }
                out
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Genre ids come from the details fetch, so they are served from the details_ cache when an
     * entry exists. A failed fetch has an empty genreIds list and so yields an empty set.
     */
    suspend fun getGenreIds(item: FireContentItem): Set<Int> = withContext(Dispatchers.IO) {
        val token = prefs.getTmdbReadToken().trim()
        if (token.isBlank()) return@withContext emptySet()
        val mediaType = mediaTypeFor(item.type) ?: return@withContext emptySet()
        val resolved = if (item.tmdbId.isNotBlank()) item else enrichCore(item, includeTrailer = false).item
        val tmdbId = resolved.tmdbId.trim()
        if (tmdbId.isBlank()) return@withContext emptySet()
        fetchDetailsJson(token, mediaType, tmdbId).genreIds.toSet()
    }

    // The review of an uncertain TMDB art match; matchReviewFor (MatchReviewFor.kt) does the search
    // and scoring, and gives null when there is nothing to review.
    suspend fun getMatchReview(item: FireContentItem): MatchReview? = withContext(Dispatchers.IO) {
        matchReviewFor(item, this@FireTmdbEnrichmentService)
    }

    /**
     * The tmdbId is trimmed before storing, but itemId is used as given, so
     * readManualApprovedTmdbId must be called with the same id string. Blank inputs are ignored,
     * and apply() writes in the background. enrichCore uses the approval only when no hero_ entry
     * with a tmdbId exists for the item.
     */
    fun approveMatch(itemId: String, tmdbId: String) {
        if (itemId.isBlank() || tmdbId.isBlank()) return
        reviewPrefs.edit()
            .putString("approved_tmdb_$itemId", tmdbId.trim())
            .apply()
    }

    // Resolves a provider item to TMDB details, trailer and artwork: cache first, then a manually
    // approved id, then the provider's own id or a title search checked by the matcher.
    internal suspend fun enrichCore(item: FireContentItem, includeTrailer: Boolean): EnrichmentBundle {
        // Without a token no request is possible, so the item comes back unchanged with
        // matchSource NONE.
        val token = prefs.getTmdbReadToken().trim()
        if (token.isBlank()) return EnrichmentBundle(item, null, null, matchSource = "NONE")

        // LIVE items return here with matchSource left at its default, the lowercase "none",
        // unlike the NONE used on the other early exits.
        val mediaType = mediaTypeFor(item.type) ?: return EnrichmentBundle(item, null, null)

        // Read before the cache check but used only when the cache holds no tmdbId for this item,
        // so a cached match takes precedence over a later manual approval until that hero_ entry
        // is gone.
        val manualTmdbId = readManualApprovedTmdbId(item.id)
        val cached = readCache(item.id)
        var staleCachedItem: FireContentItem? = null
        if (cached != null) {
            heroCacheHits.incrementAndGet()
            val heroKey = "hero_${item.id}"
            // Every hit calls touch with the 30-day extension, even when the entry turns out to
            // lack a tmdbId.
            cacheManager.touch(heroKey, TTL_TOUCH_EXTEND_MS)
            val cachedGenres = buildList {
                val arr = cached.optJSONArray("genreNames")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val value = arr.optString(i).trim()
                        if (value.isNotBlank()) add(value)
                    }
                }
            }
            // Cached fields replace the item's fields only when non-blank. The exceptions are
            // tmdbId and matchConfidence, which are taken from the cache as they are, or empty and
            // 0.0 when missing.
            val cachedItem = item.copy(
                title = cached.optString("title").ifBlank { item.title },
                backdropUrl = cached.optString("backdropUrl").ifBlank { item.backdropUrl },
                imageUrl = cached.optString("imageUrl").ifBlank { item.imageUrl },
                logoUrl = cached.optString("logoUrl").ifBlank { item.logoUrl },
                overview = cached.optString("overview").ifBlank { item.overview },
                year = cached.optString("year").ifBlank { item.year },
                rating = cached.optString("rating").ifBlank { item.rating },
                runtimeOrSeasons = cached.optString("runtimeOrSeasons").ifBlank { item.runtimeOrSeasons },
                tmdbId = cached.optString("tmdbId"),
                matchConfidence = cached.optDouble("matchConfidence", 0.0),
                tagline = cached.optString("tagline").ifBlank { item.tagline },
                contentRating = cached.optString("contentRating").ifBlank { item.contentRating },
                genres = cachedGenres.ifEmpty { item.genres },
            )
            val tmdbId = cachedItem.tmdbId.trim()
            if (tmdbId.isNotBlank()) {
                // A stored empty trailerKey counts as absent, so an entry saved without a trailer
                // is filled in on the first call that asks for one.
                val cachedTrailer = cached.optString("trailerKey").trim().ifBlank { null }
                // With includeTrailer false, the cached trailer is not returned, though the cached
                // videosCount still is.
                var trailer = if (includeTrailer) cachedTrailer else null
                var videosCount = cached.optInt("videosCount", 0)
                val logo = cached.optString("logoUrl").ifBlank { null }
                // The filled-in JSON is written back under hero_<id>. A null key is stored as an
                // empty string and is looked up again on the next trailer request, where the
                // videos miss marker limits repeats.
                if (includeTrailer && trailer == null) {
                    val hydrated = getBestTrailerSelection(token, tmdbId, mediaType)
                    trailer = hydrated.key
                    videosCount = hydrated.count
                    cached.put("trailerKey", trailer ?: "")
                    cached.put("videosCount", videosCount)
                    writeCache(item.id, cached)
                }
                return EnrichmentBundle(
                    item = cachedItem,
                    logoUrl = logo,
                    trailerKey = trailer,
                    videosCount = videosCount,
                    detailsEndpointUsed = "/$mediaType/$tmdbId",
                    videosEndpointUsed = "/$mediaType/$tmdbId/videos",
                    matchSource = "CACHED_MATCH",
                )
            }
            // The cached entry had no tmdbId. Its fields are kept in staleCachedItem as the
            // fallback returned if matching fails below, and the lookup continues as if uncached.
            Log.i(tag, "TMDB_CACHE_STALE providerId=${item.id} title=${item.title} reason=missing_tmdb_id_requery")
            staleCachedItem = cachedItem
        }

        // A new client is built per call from the token and the current http client.
        val tmdbClient = TmdbClient(token, http)
        val isMovie = mediaType == "movie"

        // A manual approval skips search and the matcher entirely and sets the confidence to 1.0.
        if (!manualTmdbId.isNullOrBlank()) {
            val details = fetchDetailsJson(token, mediaType, manualTmdbId)
            // When the details carry no backdrop, or the fetch failed, the first photo from
            // TmdbClient is used; an empty result keeps the item's own backdrop.
            val backdrop = details.backdropUrl.ifBlank {
                (if (isMovie) tmdbClient.getMoviePhotos(manualTmdbId, 1) else tmdbClient.getTvPhotos(manualTmdbId, 1)).firstOrNull().orEmpty()
            }
            val logo = if (isMovie) tmdbClient.getMovieLogoUrl(manualTmdbId) else tmdbClient.getTvLogoUrl(manualTmdbId)
            val manualItem = item.copy(
                title = details.title.ifBlank { item.title },
                backdropUrl = backdrop.ifBlank { item.backdropUrl },
                imageUrl = details.posterUrl.ifBlank { item.imageUrl },
                overview = details.overview.ifBlank { item.overview },
                year = details.year.ifBlank { item.year },
                rating = details.rating.ifBlank { item.rating },
                runtimeOrSeasons = details.runtimeOrSeasons.ifBlank { item.runtimeOrSeasons },
                logoUrl = logo.orEmpty().ifBlank { item.logoUrl },
                tmdbId = manualTmdbId,
                matchConfidence = 1.0,
                tagline = details.tagline.ifBlank { item.tagline },
                contentRating = details.contentRating.ifBlank { item.contentRating },
                genres = details.genreNames.ifEmpty { item.genres },
            )
            // When no trailer is requested, TrailerSelection(null, 0) is used, which is stored as
            // an empty trailerKey and a count of 0.
            val trailerSelection = if (includeTrailer) getBestTrailerSelection(token, manualTmdbId, mediaType) else TrailerSelection(null, 0)

            val payload = JSONObject().apply {
                put("tmdbId", manualTmdbId)
                put("matchConfidence", 1.0)
                // providerTitle records the raw provider title that produced this match; nothing
                // in this class reads it back.
                put("providerTitle", item.sourceTitle.ifBlank { item.title })
                put("title", manualItem.title)
                put("backdropUrl", manualItem.backdropUrl)
                put("imageUrl", manualItem.imageUrl)
                put("overview", manualItem.overview)
                put("year", manualItem.year)
                put("rating", manualItem.rating)
                put("runtimeOrSeasons", manualItem.runtimeOrSeasons)
                put("logoUrl", manualItem.logoUrl)
                put("trailerKey", trailerSelection.key ?: "")
                put("videosCount", trailerSelection.count)
                put("tagline", manualItem.tagline)
                put("contentRating", manualItem.contentRating)
                put("genreNames", JSONArray(manualItem.genres))
            }
            writeCache(item.id, payload)

            return EnrichmentBundle(
                item = manualItem,
                logoUrl = manualItem.logoUrl.ifBlank { null },
                trailerKey = trailerSelection.key,
                videosCount = trailerSelection.count,
                detailsEndpointUsed = "/$mediaType/$manualTmdbId",
                videosEndpointUsed = "/$mediaType/$manualTmdbId/videos",
                matchSource = "MANUAL_APPROVED",
            )
        }

        // Only a four-character year is passed to the searches. For example, "2005" is used, while
        // "" or "05" leads to a search without a year.
        val searchYear = item.year.takeIf { it.length == 4 }
        // Variants are tried in order, starting with the raw title, and the first query that
        // returns a match wins.
        val titleVariants = buildSearchTitleVariants(item.sourceTitle.ifBlank { item.title })
        var movieMatch: TmdbClient.SearchMatch? = null
        if (isMovie) {
            for (query in titleVariants) {
                movieMatch = tmdbClient.searchBestMovie(query, searchYear)
                if (movieMatch != null) break
            }
        }
        var tvMatch: TmdbClient.TvSearchMatch? = null
        if (!isMovie) {
            for (query in titleVariants) {
                tvMatch = tmdbClient.searchBestTv(query, searchYear)
                if (tvMatch != null) break
            }
        }
        // At most one of movieMatch and tvMatch can be set, since each loop above runs for one
        // media type only. The 500.0 here and the 1000.0 below are handed to FireTmdbCandidate as
        // given.
        val candidate = when {
            movieMatch != null -> FireTmdbCandidate(movieMatch.tmdbId, movieMatch.title, movieMatch.year.toIntOrNull(), true, 500.0)
            tvMatch != null -> FireTmdbCandidate(tvMatch.tmdbId, tvMatch.name, tvMatch.year.toIntOrNull(), false, 500.0)
            else -> null
        }
        // The provider's own tmdbId is checked by fetching its details and matching their title
        // and year against the provider title. A failed or non-success fetch leaves a blank title
        // and so gives no candidate.
        val providerTmdbId = item.tmdbId.trim()
        var providerCandidate: FireTmdbCandidate? = null
        if (providerTmdbId.isNotBlank()) {
            val details = fetchDetailsJson(token, mediaType, providerTmdbId)
            providerCandidate = if (details.title.isNotBlank()) {
                FireTmdbCandidate(providerTmdbId, details.title, details.year.toIntOrNull(), isMovie, 1000.0)
            } else {
                null
            }
        }
        val providerResult = providerCandidate?.let {
            matcher.match(item.sourceTitle.ifBlank { item.title }, item.year.toIntOrNull(), isMovie, listOf(it))
        }
        // Worked case: a provider id whose details score 0.70 is accepted as DIRECT_PROVIDER_ID
        // even when the search also found something. At 0.50 it is logged as rejected, and the
        // search candidate, if any, goes through the matcher instead.
        val providerAccepted = (providerResult?.confidence ?: 0.0) >= 0.62
        if (item.tmdbId.isNotBlank() && !providerAccepted) {
            Log.i(tag, "TMDB_PROVIDER_ID_REJECTED providerId=${item.id} title=${item.title} providerTmdbId=${item.tmdbId} confidence=${providerResult?.confidence ?: 0.0}")
        }
        val source = when {
            providerAccepted -> "DIRECT_PROVIDER_ID"
            candidate != null -> "TMDB_SEARCH_MATCH"
            else -> "NONE"
        }
        val selected = when {
            providerAccepted -> FireMatchResult(item.tmdbId.trim(), providerResult?.confidence ?: 1.0)
            candidate != null -> matcher.match(item.sourceTitle.ifBlank { item.title }, item.year.toIntOrNull(), isMovie, listOf(candidate))
            else -> null
        }
        val confidence = selected?.confidence ?: 0.0
        // Example: a search candidate scoring 0.55 ends here. The item, or the stale cached copy,
        // is returned unmatched, and nothing is cached, so the next call searches again.
        if (confidence < 0.62) {
            Log.i(tag, "TMDB_EMPTY stage=match providerId=${item.id} title=${item.title} type=${item.type} matchSource=$source confidence=$confidence")
            return EnrichmentBundle(staleCachedItem ?: item, null, null, matchSource = "NONE")
        }
        // A rejected provider id is not used; the search result decides then.
        val tmdbId = providerTmdbId.takeIf { providerAccepted }.orEmpty().ifBlank {
            // When the provider id was not accepted, the matcher's id is used, then the raw search
            // hit's id; an unaccepted provider id never reaches this chain.
            selected?.tmdbId.orEmpty().ifBlank {
                if (isMovie) movieMatch?.tmdbId.orEmpty() else tvMatch?.tmdbId.orEmpty()
            }
        }
        // Reached only when all three sources are blank, for example a search hit that carried an
        // empty tmdbId.
        if (tmdbId.isBlank()) {
            Log.i(tag, "TMDB_EMPTY stage=tmdb_id providerId=${item.id} title=${item.title} type=${item.type} matchSource=$source")
            return EnrichmentBundle(staleCachedItem ?: item, null, null, matchSource = "NONE")
        }
        Log.i(tag, "TMDB_MATCH providerId=${item.id} title=${item.title} type=${item.type} providerTmdbId=${item.tmdbId} resolvedTmdbId=$tmdbId matchSource=$source confidence=$confidence")
        // This is the same details_ key as the provider check above, so for an accepted provider
        // id this call is answered from the cache when the first fetch succeeded.
        val details = fetchDetailsJson(token, mediaType, tmdbId)
        val matchedItem = if (isMovie) {
            val backdrop = details.backdropUrl.ifBlank { tmdbClient.getMoviePhotos(tmdbId, 1).firstOrNull().orEmpty() }
            Log.i(tag, "TMDB_DETAILS endpoint=/movie/$tmdbId http=${details.httpCode} overviewLen=${details.overview.length} genresCount=${details.genreIds.size}")
            item.copy(
                title = details.title.ifBlank { item.title },
                backdropUrl = backdrop.ifBlank { item.backdropUrl },
                imageUrl = details.posterUrl.ifBlank { item.imageUrl },
                overview = details.overview.ifBlank { item.overview },
                year = details.year.ifBlank { item.year },
                rating = details.rating.ifBlank { item.rating },
                runtimeOrSeasons = details.runtimeOrSeasons.ifBlank { item.runtimeOrSeasons },
                tmdbId = tmdbId,
                matchConfidence = confidence,
                tagline = details.tagline.ifBlank { item.tagline },
                contentRating = details.contentRating.ifBlank { item.contentRating },
                genres = details.genreNames.ifEmpty { item.genres },
            )
        } else {
            // For series, a blank poster or year from the details falls back to the TV search
            // hit's value before the item's own, whereas the movie branch goes straight to the
            // item's value.
            val backdrop = details.backdropUrl.ifBlank { tmdbClient.getTvPhotos(tmdbId, 1).firstOrNull().orEmpty() }
            Log.i(tag, "TMDB_DETAILS endpoint=/tv/$tmdbId http=${details.httpCode} overviewLen=${details.overview.length} genresCount=${details.genreIds.size}")
            item.copy(
                title = details.title.ifBlank { item.title },
                backdropUrl = backdrop.ifBlank { item.backdropUrl },
                imageUrl = details.posterUrl.ifBlank { tvMatch?.posterUrl?.ifBlank { item.imageUrl } ?: item.imageUrl },
                overview = details.overview.ifBlank { item.overview },
                year = details.year.ifBlank { tvMatch?.year?.ifBlank { item.year } ?: item.year },
                rating = details.rating.ifBlank { item.rating },
                runtimeOrSeasons = details.runtimeOrSeasons.ifBlank { item.runtimeOrSeasons },
                tmdbId = tmdbId,
                matchConfidence = confidence,
                tagline = details.tagline.ifBlank { item.tagline },
                contentRating = details.contentRating.ifBlank { item.contentRating },
                genres = details.genreNames.ifEmpty { item.genres },
            )
        }
        val logo = if (isMovie) tmdbClient.getMovieLogoUrl(tmdbId) else tmdbClient.getTvLogoUrl(tmdbId)
        // A blank or null logo keeps the item's existing logoUrl. The cache payload below stores
        // the raw TmdbClient logo instead, or an empty string when it is null, while the manual
        // path stores the merged value.
        val finalItem = matchedItem.copy(logoUrl = logo.orEmpty().ifBlank { matchedItem.logoUrl })
        val trailerSelection = if (includeTrailer) getBestTrailerSelection(token, tmdbId, mediaType) else TrailerSelection(null, 0)

        val payload = JSONObject().apply {
            put("tmdbId", tmdbId)
            put("matchConfidence", confidence)
            put("providerTitle", item.sourceTitle.ifBlank { item.title })
            put("title", finalItem.title)
            put("backdropUrl", finalItem.backdropUrl)
            put("imageUrl", finalItem.imageUrl)
            put("overview", finalItem.overview)
            put("year", finalItem.year)
            put("rating", finalItem.rating)
            put("runtimeOrSeasons", finalItem.runtimeOrSeasons)
            put("logoUrl", logo ?: "")
            put("trailerKey", trailerSelection.key ?: "")
            put("videosCount", trailerSelection.count)
            put("tagline", finalItem.tagline)
            put("contentRating", finalItem.contentRating)
            put("genreNames", JSONArray(finalItem.genres))
        }
        // The hero_ entry is written even when the overview is still blank; the log below only
        // records that case.
        writeCache(item.id, payload)
        if (finalItem.overview.isBlank()) {
            Log.i(tag, "TMDB_EMPTY stage=overview providerId=${item.id} resolvedTmdbId=$tmdbId fallback=provider_or_default")
        }

        return EnrichmentBundle(
            item = finalItem,
            logoUrl = logo,
            trailerKey = trailerSelection.key,
            videosCount = trailerSelection.count,
            detailsEndpointUsed = "/$mediaType/$tmdbId",
            videosEndpointUsed = "/$mediaType/$tmdbId/videos",
            matchSource = source,
        )
    }

    /**
     * Returns up to three distinct non-blank search strings: the trimmed raw title, the cleaned
     * title, and the cleaned title with a repeated "X - X" form reduced to X. Example: "0123. NF -
     * The Office (US) S01E02 (2005)" loses "0123. ", then "NF - ", then S01E02, "(2005)" and "
     * (US)". This gives [raw title, "The Office"], since the last two variants are equal.
     */
    internal fun buildSearchTitleVariants(raw: String): List<String> {
        val original = raw.trim()
        if (original.isBlank()) return emptyList()

        var t = original
        // Common: "0123. Title"
        t = Regex("^\\d{1,4}\\.\\s+").replace(t, "")
        // Common provider prefixes ("AB12 -", "ABC+ -", "ABC|", "ABC |", etc.)
        t = PROVIDER_PREFIX_RE.replace(t, "")
        t = Regex("^\\S+\\s*\\|\\s*").replace(t, "")
        // Removes one more tag of 2 to 6 letters, with an optional + or #, when it is followed by
        // a dash or colon; for example, "FHD: Title" becomes "Title".
        t = Regex("^[A-Za-z]{2,6}[+#]?\\s*[-–—:]\\s*").replace(t, "")
        // Leading tokens in brackets/parentheses.
        t = Regex("^\\[[^\\]]+\\]\\s*").replace(t, "")
        t = Regex("^\\([^\\)]+\\)\\s*").replace(t, "")

        // Drop season/episode tags embedded anywhere.
        t = Regex("(?i)\\bS\\d{1,2}E\\d{1,2}\\b").replace(t, " ")
        t = Regex("(?i)\\bseason\\s*\\d+\\b").replace(t, " ")
        t = Regex("(?i)\\bepisode\\s*\\d+\\b").replace(t, " ")

        // Remove a year in parentheses, or a trailing bare year.
        t = Regex("\\s*\\((19|20)\\d{2}\\)").replace(t, "")
        // A bare year is removed only at the end and only after whitespace. For example, "Dune
        // 2021" becomes "Dune", while "2001 A Space Odyssey" keeps its leading number.
        t = Regex("\\s+(19|20)\\d{2}\\s*$").replace(t, "")

        // Strip " (US)" style country tags.
        t = Regex("\\s*\\([A-Z]{2,3}\\)").replace(t, "")
        // Strip trailing " (6473)" counters.
        t = Regex("\\s*\\(\\d+\\)\\s*$").replace(t, "")

        // Remove common VOD noise tokens.
        t = Regex("(?i)\\b(xtream|xstream|vod|movie|series|tv|live)\\b\\s*[:\\-]?\\s*").replace(t, " ")

        // Collapse whitespace.
        t = Regex("\\s{2,}").replace(t, " ").trim()
        // The collapsed form is captured before the repeat removal so both stages can appear in
        // the output. For example, "Friends - Friends" yields ["Friends - Friends", "Friends"]
        // once duplicates are removed.
        val collapsed = t
        // Dedupe patterns like "Title - Title".
        t = Regex("(?i)^(.+?)\\s+-\\s+\\1$").replace(t, "$1").trim()

        // distinct keeps the first occurrence, so the raw title is tried before the cleaned forms.
        return listOf(original, collapsed, t)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Wraps getBestTrailerCandidates. The key is the top-priority candidate's key, and the count
     * is the size of the full candidate list, which enrichCore stores as videosCount.
     */
    private suspend fun getBestTrailerSelection(
        token: String,
        tmdbId: String,
        mediaType: String
    ): TrailerSelection {
        val candidates = getBestTrailerCandidates(token, tmdbId, mediaType)
        val selected = candidates.firstOrNull()
        if (selected != null) {
            Log.i(tag, "TMDB_TRAILER_SELECTED endpoint=/$mediaType/$tmdbId/videos selectedVideoId=${selected.key} selectedType=${selected.type} selectedOfficial=${selected.official}")
            Log.i(tag, "TRAILER_SELECTED_KEY tmdbId=$tmdbId selectedKey=${selected.key}")
        } else {
            Log.i(tag, "TMDB_TRAILER_UNAVAILABLE_REASON reason=empty_results endpoint=/$mediaType/$tmdbId/videos")
            Log.i(tag, "TRAILER_UNAVAILABLE_REASON tmdbId=$tmdbId reason=empty_results")
        }
        return TrailerSelection(selected?.key, candidates.size)
    }

    private suspend fun getBestTrailerCandidates(
        token: String,
        tmdbId: String,
        mediaType: String
    ): List<TrailerCandidate> {
        // Keys include the media type, so a movie and a series that share a numeric TMDB id never
        // share entries.
        val key = "videos_${mediaType}_$tmdbId"
        val missKey = "${key}_miss"
        // A miss marker that is still valid returns before the positive cache and the lock are
        // checked. A marker is written whenever both video requests come back empty, including
        // when they fail, so for the marker's 15 minutes no request is sent for this key.
        if (cacheManager.readString(missKey, TTL_VIDEOS_MISS_MS) != null) {
            Log.i(tag, "TMDB_TRAILER_CACHE_HIT key=$missKey type=miss")
            return emptyList()
        }

        readTimedCache(key)?.let { cached ->
            videosCacheHits.incrementAndGet()
            Log.i(tag, "TMDB_TRAILER_CACHE_HIT key=$key type=videos")
            return decodeTrailerCandidates(cached)
        }

        val mutex = videosMutexMap.getOrPut(key) { Mutex() }

        // Exceptions escaping the locked block give an empty list without writing a miss marker.
        return runCatching {
            mutex.withLock {
                // Re-check under the lock; another caller may have filled the cache meanwhile.
                if (cacheManager.readString(missKey, TTL_VIDEOS_MISS_MS) != null) {
                    Log.i(tag, "TMDB_TRAILER_CACHE_HIT key=$missKey type=miss_locked")
                    return@withLock emptyList()
                }
                readTimedCache(key)?.let { cached ->
                    videosCacheHits.incrementAndGet()
                    Log.i(tag, "TMDB_TRAILER_CACHE_HIT key=$key type=videos_locked")
                    return@withLock decodeTrailerCandidates(cached)
                }

                // The first request asks for en-US videos; an empty list, whether from no results
                // or from a failure, triggers one retry without the language filter.
                var candidates = requestVideos(token, mediaType, tmdbId, includeLanguage = true)
                if (candidates.isEmpty()) {
                    Log.i(tag, "TMDB_VIDEOS_RETRY endpoint=/$mediaType/$tmdbId/videos retry=without_language")
                    candidates = requestVideos(token, mediaType, tmdbId, includeLanguage = false)
                }

                if (candidates.isEmpty()) {
                    cacheManager.writeString(missKey, "1", TTL_VIDEOS_MISS_MS)
                } else {
                    val encoded = JSONArray(
                        candidates.map { candidate ->
                            JSONObject().apply {
                                put("key", candidate.key)
                                put("type", candidate.type)
                                put("official", candidate.official)
                                put("site", candidate.site)
                            }
                        }
                    ).toString()
                    // Only YouTube candidates with non-blank keys reach this encoding, in priority
                    // order, so decodeTrailerCandidates restores the same order.
                    writeTimedCache(key, encoded, FireMediaCacheManager.TTL_VIDEOS_MS)
                }
                candidates
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Does not switch dispatchers itself, so the blocking execute runs on the caller's thread; the
     * callers in this class run it inside Dispatchers.IO.
     */
    suspend fun fetchDetailsJson(
        token: String,
        mediaType: String,
        tmdbId: String,
    ): DetailsResult {
        // A cached entry is decoded with decodeDetails, which gives httpCode -1 and blank fields
        // if the stored JSON is unreadable.
        val key = "details_${mediaType}_$tmdbId"
        val cached = readTimedCache(key)
        if (cached != null) {
            detailsCacheHits.incrementAndGet()
            return decodeDetails(cached)
        }
        val mutex = detailsMutexMap.getOrPut(key) { Mutex() }
        // A thrown exception, from the network or from JSON parsing, becomes a DetailsResult with
        // httpCode -1 and blank fields, and it is not cached.
        return runCatching {
            mutex.withLock {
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
                val result = http.newCall(req).execute().use { resp ->
                    networkCalls.incrementAndGet()
                    if (!resp.isSuccessful) {
                        // A non-success response keeps its HTTP code with blank fields; enrichCore
                        // treats the blank title as no match.
                        DetailsResult(resp.code, "", "", "", "", "", "", "", emptyList())
                    } else {
                        val obj = JSONObject(resp.body?.string().orEmpty())
                        val title = if (mediaType == "movie") obj.optString("title").trim() else obj.optString("name").trim()
                        val summary = obj.optString("overview").trim()
                        val backdropPath = obj.optString("backdrop_path").trim()
                        val posterPath = obj.optString("poster_path").trim()
                        val year = if (mediaType == "movie") {
                            // Only the first four characters of the date are kept, so "2005-03-24"
                            // becomes "2005"; a missing date gives "".
                            obj.optString("release_date").take(4).trim()
                        } else {
                            obj.optString("first_air_date").take(4).trim()
                        }
                        val ratingRaw = obj.optDouble("vote_average", 0.0)
                        // One decimal place, so 7.456 becomes "7.5"; a missing or zero vote
                        // average gives an empty rating.
                        val rating = if (ratingRaw > 0.0) String.format("%.1f", ratingRaw) else ""
                        val runtime = if (mediaType == "movie") {
                            val mins = obj.optInt("runtime", 0)
                            // Example: a runtime of 142 gives "142m", and number_of_seasons 3
                            // gives "3 Seasons"; zero or missing values give "".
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
                                // Genre ids that are 0, negative or missing are skipped.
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
                                // Only the first US entry that has a release_dates array is
                                // searched. Its first non-blank certification ends both loops, and
                                // if it has none, the plain break stops the outer loop with an
                                // empty result.
                                outer@ for (i in 0 until results.length()) {
                                    val entry = results.optJSONObject(i) ?: continue
                                    if (entry.optString("iso_3166_1") == "US") {
                                        val dates = entry.optJSONArray("release_dates") ?: continue
                                        for (j in 0 until dates.length()) {
                                            val d = dates.optJSONObject(j) ?: continue
                                            val c = d.optString("certification").trim()
                                            if (c.isNotBlank()) { found = c; break@outer }
                                        }
                                        break
                                    }
                                }
                            }
                            found
                        }.getOrDefault("")

                        // Image paths become full URLs, w1280 for backdrops and w780 for posters;
                        // blank paths stay blank so the callers' ifBlank fallbacks apply.
                        DetailsResult(
                            httpCode = resp.code,
                            title = title,
                            overview = summary,
                            backdropUrl = if (backdropPath.isNotBlank()) "https://image.tmdb.org/t/p/w1280$backdropPath" else "",
                            posterUrl = if (posterPath.isNotBlank()) "https://image.tmdb.org/t/p/w780$posterPath" else "",
                            year = year,
                            rating = rating,
                            runtimeOrSeasons = runtime,
                            genreIds = genreIds,
                            tagline = tagline,
                            contentRating = cert,
                            genreNames = genreNames,
                        )
                    }
                }
                // Only successful responses are cached; non-success responses and thrown exceptions
                // skip this write, so the next call for this key asks again.
                if (result.httpCode in 200..299) {
                    writeTimedCache(key, encodeDetails(result), DETAILS_CACHE_TTL_MS)
                }
                result
            }
        }.getOrDefault(DetailsResult(-1, "", "", "", "", "", "", "", emptyList()))
    }

    /**
     * hero_<itemId> holds the JSON payload built by enrichCore. Blank ids are never cached, and
     * unreadable JSON counts as a miss.
     */
    private fun readCache(itemId: String): JSONObject? {
        if (itemId.isBlank()) return null
        val raw = cacheManager.readString("hero_$itemId", CACHE_HERO_EXTRAS_TTL_MS)
            ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    private fun writeCache(itemId: String, payload: JSONObject) {
        if (itemId.isBlank()) return
        // Each hero write may trigger the periodic prune check.
        cacheManager.writeString("hero_$itemId", payload.toString(), CACHE_HERO_EXTRAS_TTL_MS)
        pruneCachesIfNeeded(false)
    }

    /**
     * LIVE maps to null, which makes every lookup in this class return its empty result without
     * sending a request.
     */
    fun mediaTypeFor(type: FireContentType): String? {
        return when (type) {
            FireContentType.MOVIE -> "movie"
            FireContentType.SERIES -> "tv"
            FireContentType.LIVE -> null
        }
    }

    /**
     * Returns "" when no approval is stored; the key is built from the same itemId string that
     * approveMatch used.
     */
    fun readManualApprovedTmdbId(itemId: String): String {
        return reviewPrefs.getString("approved_tmdb_" + itemId, "").orEmpty().trim()
    }
    data class CastCredit(
        val name: String,
        val character: String,
        val profileUrl: String
    )

    /**
     * Ordering example: results [unofficial Teaser A, official Trailer B, Vimeo Trailer C,
     * Featurette D] give [B, A, D], with C dropped because it is not on YouTube. distinctBy keeps
     * the first copy of a repeated key, so the higher-priority bucket wins.
     */
    private fun requestVideos(token: String, tmdbType: String, tmdbId: String, includeLanguage: Boolean): List<TrailerCandidate> {
        val lang = if (includeLanguage) "?language=en-US" else ""
        val url = "https://api.themoviedb.org/3/$tmdbType/$tmdbId/videos$lang"
        val request = tmdbRequest(url, token)
        return runCatching {
            http.newCall(request).execute().use { response ->
                networkCalls.incrementAndGet()
                if (!response.isSuccessful) {
                    Log.i(tag, "TMDB_VIDEOS endpoint=/$tmdbType/$tmdbId/videos http=${response.code} results=0")
                    // The lambdas are inline, so this return leaves requestVideos itself with an
                    // empty list.
                    return emptyList()
                }
                val json = JSONObject(response.body?.string().orEmpty())
                val arr = json.optJSONArray("results") ?: return emptyList()
                val officialTrailers = mutableListOf<TrailerCandidate>()
                val officialTeasers = mutableListOf<TrailerCandidate>()
                val unofficialTrailers = mutableListOf<TrailerCandidate>()
                val unofficialTeasers = mutableListOf<TrailerCandidate>()
                val other = mutableListOf<TrailerCandidate>()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val site = item.optString("site").trim()
                    val key = item.optString("key").trim()
                    val type = item.optString("type").trim()
                    // official defaults to false when the field is absent.
                    val isOfficial = item.optBoolean("official", false)
                    if (!site.equals("YouTube", ignoreCase = true) || key.isBlank()) continue
                    val candidate = TrailerCandidate(key = key, type = type, official = isOfficial, site = site)
                    // Priority: official trailers, official teasers, trailers, teasers, everything else.
                    when {
                        isOfficial && type.equals("Trailer", ignoreCase = true) -> officialTrailers.add(candidate)
                        isOfficial && type.equals("Teaser", ignoreCase = true) -> officialTeasers.add(candidate)
                        type.equals("Trailer", ignoreCase = true) -> unofficialTrailers.add(candidate)
                        // Non-official teasers go into unofficialTeasers, which is merged fourth, after
                        // non-official trailers and before everything else.
                        type.equals("Teaser", ignoreCase = true) -> unofficialTeasers.add(candidate)
                        else -> other.add(candidate)
                    }
                }
                val merged = (officialTrailers + officialTeasers + unofficialTrailers + unofficialTeasers + other).distinctBy { it.key }
                Log.i(
                    tag,
                    "TMDB_VIDEOS endpoint=/$tmdbType/$tmdbId/videos http=${response.code} results=${merged.size} sample=[${merged.take(3).joinToString(" | ") { candidate -> "type=${candidate.type},official=${candidate.official},site=${candidate.site},key=${candidate.key}" }}]"
                )
                merged
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Every timed write runs the prune check afterwards, so pruning happens on the write path
     * rather than on a timer.
     */
    private fun writeTimedCache(key: String, value: String, ttlMs: Long) {
        cacheManager.writeString(key = key, value = value, ttlMs = ttlMs)
        pruneCachesIfNeeded(force = false)
    }

    /**
     * All timed keys are read with the same 2,592,000,000 ms (30-day) TTL argument, whatever TTL
     * they were written with; how the two values interact is decided in FireMediaCacheManager.
     */
    private fun readTimedCache(key: String): String? {
        return cacheManager.readString(
            key = key,
            ttlMs = 2_592_000_000L
        )
    }

    /**
     * The field names here must match the ones decodeDetails reads. httpCode is stored too, so a
     * decoded entry keeps the 2xx code it was fetched with.
     */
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

    /**
     * Unreadable JSON gives httpCode -1 and blank fields. Missing fields decode as empty strings,
     * and non-positive genre ids and blank names are dropped.
     */
    private fun decodeDetails(raw: String): DetailsResult {
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return DetailsResult(-1, "", "", "", "", "", "", "", emptyList())
        val arr = json.optJSONArray("genreIds")
        val ids = mutableListOf<Int>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val id = arr.optInt(i, -1)
                if (id > 0) ids.add(id)
            }
        }
        val namesArr = json.optJSONArray("genreNames")
        val names = mutableListOf<String>()
        if (namesArr != null) {
            for (i in 0 until namesArr.length()) {
                val n = namesArr.optString(i).trim()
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

    /**
     * A blank site defaults to YouTube, entries with blank keys are skipped, and unreadable JSON
     * gives an empty list.
     */
    private fun decodeTrailerCandidates(raw: String): List<TrailerCandidate> {
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = ArrayList<TrailerCandidate>(arr.length())
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val key = item.optString("key").trim()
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
     * Each counter is read separately, so a snapshot taken during lookups may mix values from
     * slightly different moments.
     */
    fun metricsSnapshot(): TmdbMetrics = TmdbMetrics(
        detailsCacheHits = detailsCacheHits.get(),
        videosCacheHits = videosCacheHits.get(),
        heroCacheHits = heroCacheHits.get(),
        networkCalls = networkCalls.get()
    )

    /**
     * The persisted time is loaded once per instance, and a missing or unparsable value becomes 0,
     * so the first write with no record prunes at once. The check is repeated inside
     * synchronized(this) so two threads that pass the fast check prune only once. Example: with a
     * last prune at t, a write at t + 2,592,000,000 ms prunes, while one a millisecond earlier
     * returns.
     */
    private fun pruneCachesIfNeeded(force: Boolean) {
        val now = System.currentTimeMillis()
        if (lastPruneAtMs < 0L) {
            val persisted = cacheManager.readString(
                key = "tmdb_cache_last_prune_at",
                ttlMs = 2_592_000_000L
            )
            lastPruneAtMs = persisted?.toLongOrNull() ?: 0L
        }
        if (!force && now - lastPruneAtMs < PRUNE_INTERVAL_MS) return
        synchronized(this) {
            val toPrune = if (!force && now - lastPruneAtMs < PRUNE_INTERVAL_MS) false else true
            // A return inside synchronized leaves the whole function and releases the monitor.
            if (!toPrune) return
            // Keeps 350 entries per prefix and covers map_ as well as the four enrichment
            // prefixes.
            cacheManager.prune(
                prefixes = listOf("hero_", "details_", "videos_", "credits_", "map_"),
                maxEntriesPerPrefix = 350
            )
            lastPruneAtMs = now
            // The timestamp is persisted so that a new instance reads it back on its first check.
            cacheManager.writeString(
                key = "tmdb_cache_last_prune_at",
                value = now.toString(),
                ttlMs = 2_592_000_000L
            )
            Log.d(tag, "TMDB_CACHE_PRUNE completed")
        }
    }

    /**
     * Parsed TMDB details; httpCode -1 marks a thrown request or an unreadable cache entry. The
     * nine-argument failure values leave the last three fields at their defaults.
     */
    data class DetailsResult(
        val httpCode: Int,
        val title: String,
        val overview: String,
        val backdropUrl: String,
        val posterUrl: String,
        val year: String,
        val rating: String,
        val runtimeOrSeasons: String,
        val genreIds: List<Int>,
        val tagline: String = "",
        val contentRating: String = "",
        val genreNames: List<String> = emptyList(),
    )

    /**
     * matchSource is NONE, CACHED_MATCH, MANUAL_APPROVED, DIRECT_PROVIDER_ID or TMDB_SEARCH_MATCH
     * when set by enrichCore, and keeps this lowercase default for LIVE items.
     */
    internal data class EnrichmentBundle(
        val item: FireContentItem,
        val logoUrl: String?,
        val trailerKey: String?,
        val videosCount: Int = 0,
        val detailsEndpointUsed: String = "",
        val videosEndpointUsed: String = "",
        val matchSource: String = "none",
    )
    data class MatchReview(
        val providerItemId: String,
        val providerTitle: String,
        val providerOverview: String,
        val providerImageUrl: String,
        val providerBackdropUrl: String,
        val candidateTmdbId: String,
        val candidateTitle: String,
        val candidateYear: String,
        val candidateOverview: String,
        val candidateBackdropUrl: String,
        val candidatePosterUrl: String,
        val confidence: Double,
        val mediaType: String
    )

    /**
     * key is the YouTube video key; requestVideos only builds YouTube candidates.
     */
    data class TrailerCandidate(
        val key: String,
        val type: String,
        val official: Boolean,
        val site: String = "YouTube"
    )

    /**
     * count is the size of the whole candidate list, not just whether a key was found.
     */
    private data class TrailerSelection(
        val key: String?,
        val count: Int
    )
}

/**
 * 1000 × 60 × 60 × 24 × 30 = 2,592,000,000 ms, which is 30 days; this is the TTL written with each
 * details_ entry.
 */
private const val DETAILS_CACHE_TTL_MS = 1000L * 60L * 60L * 24L * 30L
/**
 * The same 30-day value, used for both reading and writing hero_ entries.
 */
private const val CACHE_HERO_EXTRAS_TTL_MS = 1000L * 60L * 60L * 24L * 30L
