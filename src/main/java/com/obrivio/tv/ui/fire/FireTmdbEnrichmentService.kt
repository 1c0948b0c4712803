package com.obrivio.tv.ui.fire

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.fire.data.FireMediaCacheManager
import com.obrivio.tv.ui.remote.TrafficHttpClients
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import okhttp3.Request

class FireTmdbEnrichmentService(
    context: Context
) {
    private val tag = "FIRE_TMDB"
    private val appContext = context.applicationContext
    /**
     * This is a getter, so the client is fetched from TrafficHttpClients on every access rather
     * than stored.
     */
    private val http: OkHttpClient get() = TrafficHttpClients.background()
    private val prefs = AppPreferences.get(appContext)
    private val reviewPrefs = appContext.getSharedPreferences("hudson_fire_tmdb_review", Context.MODE_PRIVATE)

    // Tokens starting with "eyJ" are JWT read-access tokens sent as a Bearer header;
    // anything else is treated as an API key and appended to the query string.
    private fun tmdbRequest(url: String, token: String): Request {
        val isBearer = token.trim().startsWith("eyJ")
        // The key is added only for non-JWT tokens and only when the URL lacks one, so it is never
        // sent twice. "…/movie/5" becomes "…/movie/5?api_key=K", and "…?language=en" becomes
        // "…?language=en&api_key=K".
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
                if (isBearer) addHeader("Authorization", "Bearer ${token.trim()}")
            }
            .build()
    }
    private val matcher = FireProviderTmdbMatcher()
    private val cacheManager = FireMediaCacheManager(appContext)
    private val detailsMutexMap = ConcurrentHashMap<String, Mutex>()
    private val videosMutexMap = ConcurrentHashMap<String, Mutex>()
    private val creditsMutexMap = ConcurrentHashMap<String, Mutex>()
    private val detailsCacheHits = AtomicLong(0L)
    private val videosCacheHits = AtomicLong(0L)
    private val heroCacheHits = AtomicLong(0L)
    private val networkCalls = AtomicLong(0L)

    /**
     * Volatile so a write from one IO thread is seen by the others. It starts at -1.
     */
    @Volatile
    private var lastPruneAtMs: Long = -1L

    suspend fun enrichHero(item: FireContentItem): FireHeroModel = withContext(Dispatchers.IO) {
        val b = enrichCore(item = item, includeTrailer = false)
        FireHeroModel(
            b.item,
            b.trailerKey,
            b.logoUrl,
            b.matchSource,
            b.detailsEndpointUsed,
            b.videosEndpointUsed,
            b.videosCount
        )
    }

    suspend fun enrichTiles(items: List<FireContentItem>, maxItems: Int = 60): Map<String, FireContentItem> =
        withContext(Dispatchers.IO) {
            // Only the first maxItems entries are enriched. Items with blank ids are skipped and
            // never appear in the result.
            val list = items.take(maxItems)
            val out = HashMap<String, FireContentItem>()
            // supervisorScope keeps one failed lookup from cancelling the others. runCatching then
            // drops that item, so the map can hold fewer entries than were requested.
            supervisorScope {
                val jobs = list.mapNotNull { item ->
                    if (item.id.isBlank()) return@mapNotNull null
                    async {
                        item.id to enrichCore(item = item, includeTrailer = false).item
                    }
                }
                jobs.forEach { d ->
                    val pair = runCatching { d.await() }.getOrNull()
                    // The result is keyed by provider id, so duplicate ids leave only the last
                    // awaited result.
                    if (pair != null) out[pair.first] = pair.second
                }
            }
            out
        }

    fun pruneEnrichmentCache(maxEntriesPerPrefix: Int = 3_000) {
        // The same entry cap applies to each of the four key prefixes separately.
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

    suspend fun getTrailerKey(item: FireContentItem): String? = withContext(Dispatchers.IO) {
        // Returns null when there are no candidates. Otherwise it takes the first one as returned
        // by the ranking.
        getTrailerCandidates(item).firstOrNull()?.key
    }

    suspend fun getTrailerCandidates(item: FireContentItem): List<TrailerCandidate> = withContext(Dispatchers.IO) {
        val token = prefs.tmdbReadToken.trim()
        // A blank token or an unmapped media type returns no candidates before any request is
        // made.
        if (token.isBlank()) return@withContext emptyList()
        val mediaType = mediaTypeFor(item.type) ?: return@withContext emptyList<TrailerCandidate>()
        Log.i(tag, "TMDB_TRAILER_LOOKUP_START providerId=${item.id} title=${item.title} mediaType=$mediaType")
        Log.i(tag, "TRAILER_LOOKUP_START itemId=${item.id} title=${item.title} mediaType=$mediaType")
        // A TMDB id already on the item is used as is. Otherwise the core enrichment resolves one
        // first.
        val resolved = if (item.tmdbId.isNotBlank()) item else enrichCore(item, includeTrailer = false).item
        val resolvedTmdbId = resolved.tmdbId.trim()
        Log.i(tag, "TMDB_TRAILER_TMDB_ID providerId=${item.id} providerTmdbId=${item.tmdbId} resolvedTmdbId=${resolvedTmdbId}")
        Log.i(tag, "TRAILER_TMDB_ID itemId=${item.id} resolvedTmdbId=${resolvedTmdbId}")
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
         * 2592000000 ms is 30 days.
         */
        private const val PRUNE_INTERVAL_MS = 2592000000L
        private const val TTL_24H_MS = 604800000L
        private const val TTL_7D_MS = 2592000000L
        private const val TTL_TOUCH_EXTEND_MS = 2592000000L
        /**
         * 900000 ms is 15 minutes.
         */
        private const val TTL_VIDEOS_MISS_MS = 900000L

        // Matches leading provider, language and region tags such as "NF - " or "EN | " in titles.
        internal val PROVIDER_PREFIX_RE = Regex(
            "^(?:(?:NF|NFLX|D\\+|DSNP|P\\+|PRMNT|AMZN|PRIME|HBO|MAX|HULU|APPLE|ATV\\+|ATVP|PPV|SHO|STZ|TUBI|PCOK|PLUTO|PEACOCK|PARA|STAR|DISC|ESPN|SPORT|CINE|MOVIE|KIDS|NEWS|EN|ENG|ES|ESP|LAT|PT|POR|FR|FRE|DE|DEU|IT|ITA|AR|ARB|TR|TUR|RU|RUS|NL|PL|HI|HIN|ZH|CHN|KO|KOR|JA|JPN|TH|VI|SA|GR|HU|RO|CZ|SK|SUB|DUB|CC|MULTI|INT|USA|UK|GB|AU|CA|MX|IN|NG|ZA|BR)\\s*[-\u2013\u2014:|/]\\s*|[A-Za-z]\\+\\s*[-\u2013\u2014:|/]\\s*|\\S+\\s*\\|\\s*)+",
            RegexOption.IGNORE_CASE
        )
    }
}
