package com.obrivio.tv.ui.premium.vod

import android.content.Context
import android.util.LruCache

import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ParentalGate
import com.obrivio.tv.network.TmdbClient

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * **Premium VOD Enrichment.**
 *
 * Resolves a TMDB info pack per VOD title: backdrop, poster, logo, director, synopsis,
 * a year · genre · rating · runtime meta strip, and the top cast members with character
 * names + headshots.
 *
 * This module does that once per VOD id, caches it (7 days) in SharedPreferences and in
 * memory, and hands back a compact [Art].
 *
 * Lookup strategy:
 *  1. Use a manual TMDB override if one is pinned, otherwise call
 *     [TmdbClient.searchBestMovie] / [TmdbClient.searchBestTv] to get the TMDB id.
 *  2. Fetch details, images, logo URL, director (movies), airing info (TV) and cast.
 */
@Suppress("unused")
object PremiumVodEnrichment {

    private const val ART_CACHE = "hudson_prem_vod_art"
    // Version tag embedded in every cache key.
    private const val KEY_VER = "v3"
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The age is measured from
     * the "ts" stamped in write().
     */
    private const val ART_TTL_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * Enriched art bundle. All string fields nullable — callers skip rows whose data
     * is blank.
     *
     *  • [backdropUrl] — wide backdrop image.
     *  • [logoUrl]     — title logo image.
     *  • [director]    — director name (movies only, or null).
     *  • [meta]        — pre-formatted "2024 · Sci-Fi · PG-13 · 2h 10m" strip.
     *  • [synopsis]    — overview paragraph.
     *  • [cast]        — top-N TMDB cast rows: name + character + headshot.
     */
    data class Art(
        val tmdbId: String,
        val backdropUrl: String?,
        val posterUrl: String? = null,
        val logoUrl: String?,
        val director: String?,
        val meta: String?,
        val synopsis: String?,
        val cast: List<CastMember>,
        // Number of seasons for TV shows; 0 for Movies.
        val seasons: Int = 0,
        // Genre names from TMDB.
        val genres: List<String> = emptyList(),
        // Certification when TMDB returns one ("PG-13", "TV-MA", …), or blank.
        val certification: String = "",
    )

    data class CastMember(
        val name: String,
        val character: String?,
        val profilePath: String?,
    )

    /**
     * SupervisorJob keeps one failed warm() job from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Memory cache in front of the SharedPreferences store. */
    private val memCache = LruCache<String, Art>(48)

    /** Versioned cache key — see [KEY_VER]. */
    private fun key(vodId: String, tv: Boolean) =
        if (tv) "tv_${KEY_VER}_$vodId" else "art_${KEY_VER}_$vodId"

    /**
     * Drops the cached art record for [vodId] (disk + memory) so the next [resolveArt] hits TMDB
     * fresh.
     */
    fun invalidate(context: Context, vodId: String, tv: Boolean) {
        if (vodId.isBlank()) return
        runCatching {
            context.getSharedPreferences(ART_CACHE, Context.MODE_PRIVATE)
                .edit().remove(key(vodId, tv)).apply()
        }
        // The memory entry is dropped too. Otherwise cachedArt() would keep serving it even after
        // the disk record is gone.
        memCache.remove(key(vodId, tv))
        // Also drop the shelf + carousel disk cache so a rebound title repaints fresh art there.
        runCatching { PremiumVodView.invalidateShelfCache() }
        // Wrapped so that a failure here cannot abort the invalidation that has already happened.
        runCatching {
            PremiumVodView.clearPersistedLayout(context)
        }
    }

    /** Reads the cached art for [vodId] synchronously (memory, then SharedPreferences).
     *  Returns null on miss or when the record is older than [ART_TTL_MS]; callers should
     *  kick off [resolveArt] in that case. */
    fun cachedArt(context: Context, vodId: String, tv: Boolean = false): Art? {
        if (vodId.isBlank()) return null
        // Memory cache first, so a hit skips the SharedPreferences read.
        memCache.get(key(vodId, tv))?.let { return it }
        // A missing, empty or whitespace-only record counts as a cache miss.
        val raw = context.getSharedPreferences(ART_CACHE, Context.MODE_PRIVATE)
            .getString(key(vodId, tv), null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return null
        // Unparseable JSON is treated as a miss. The bad record stays on disk until write()
        // replaces it.
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val ts = o.optLong("ts", 0L)
        // A record with no "ts" reads as 0, so it always counts as expired. Only the disk record
        // is aged here. Memory hits above return without this check.
        if (System.currentTimeMillis() - ts > ART_TTL_MS) return null
        val castArr = o.optJSONArray("cast")
        val cast = ArrayList<CastMember>(castArr?.length() ?: 0)
        if (castArr != null) {
            for (i in 0 until castArr.length()) {
                // Entries that are not objects are skipped. A missing "name" becomes "" rather
                // than being dropped.
                val cm = castArr.optJSONObject(i) ?: continue
                cast += CastMember(
                    name = cm.optString("name"),
                    character = cm.optString("character").takeIf { it.isNotBlank() },
                    profilePath = cm.optString("profilePath").takeIf { it.isNotBlank() },
                )
            }
        }
        // Blank genre strings are dropped. A missing array yields an empty list.
        val genresArr = o.optJSONArray("genres")
        val genres = genresArr?.let { arr ->
            buildList { for (i in 0 until arr.length()) arr.optString(i).trim().takeIf { it.isNotBlank() }?.let { add(it) } }
        } ?: emptyList()
        // Certification stays "" instead of null. The decoded bundle is put into memory so the
        // next read skips the disk.
        return Art(
            tmdbId = o.optString("tmdbId"),
            backdropUrl = o.optString("backdrop").takeIf { it.isNotBlank() },
            posterUrl = o.optString("poster").takeIf { it.isNotBlank() },
            logoUrl = o.optString("logo").takeIf { it.isNotBlank() },
            director = o.optString("director").takeIf { it.isNotBlank() },
            meta = o.optString("meta").takeIf { it.isNotBlank() },
            synopsis = o.optString("synopsis").takeIf { it.isNotBlank() },
            cast = cast,
            seasons = o.optInt("seasons", 0),
            genres = genres,
            certification = o.optString("cert"),
        ).also { memCache.put(key(vodId, tv), it) }
    }

    /**
     * Resolves [vodId]'s art — checks cache first, then calls TMDB. Persists the bundle on
     * success so subsequent opens paint instantly.
     *
     * If [vodId] has a manual TMDB override pinned in [AppPreferences], the override wins and
     * TMDB search is skipped. A cached bundle for a different TMDB id is ignored in that case.
     *
     * @param vodId        Stable Xtream/M3U stream id.
     * @param cleanTitle   Cleaned title — used for search when no manual override is set.
     * @param year         Release year — used for search when no manual override is set.
     * @param tv           true → search-tv endpoint; false → search-movie endpoint.
     */
    suspend fun resolveArt(
        context: Context,
        vodId: String,
        cleanTitle: String,
        year: Int? = null,
        tv: Boolean = false,
    ): Art? {
        // The application context is what reaches the IO work and the cache write.
        val app = context.applicationContext
        // Adult titles are never enriched.
        if (ParentalGate.isAdultTitle(cleanTitle)) return null
        // Manual override takes precedence over the auto-matcher cache.
        val override = runCatching {
            val p = AppPreferences.get(app)
            if (tv) p.getTmdbSeriesOverride(vodId) else p.getTmdbMovieOverride(vodId)
        }.getOrNull()
        val cached = cachedArt(context, vodId, tv)
        // A cached bundle is reused only when no override is pinned or its tmdbId matches it. For
        // example, override 603 accepts a cached tmdbId of "603".
        if (cached != null && (override == null || cached.tmdbId == override.toString())) {
            return cached
        }
        // The token is checked only after the cache lookup, so cached art is still served when no
        // token is set.
        val key = AppPreferences.get(app).tmdbReadToken.trim()
        // A blank title or id yields null, and nothing is written.
        if (key.isBlank() || cleanTitle.isBlank() || vodId.isBlank()) return null
        val client = TmdbClient(key)
        return if (tv) {
            resolveTv(app, client, vodId, cleanTitle, year, override)
        } else {
            withContext(Dispatchers.IO) {
                // A pinned override skips search. A search that throws becomes null, and the
                // method returns null below.
                val tmdbId = override?.toString() ?: runCatching {
                    client.searchBestMovie(cleanTitle, year?.toString())?.tmdbId
                }.getOrNull()
                if (tmdbId.isNullOrBlank()) return@withContext null
                // Each TMDB call is wrapped on its own. A failed call leaves only its own field
                // empty, and the partial bundle is still written and cached for the full TTL.
                val details = runCatching { client.getMovieDetails(tmdbId) }.getOrNull()
                // Prefer the first image from the photos endpoint; fall back to the
                // backdrop URL from the movie details.
                val backdrop = runCatching {
                    // A blank photo URL falls through to the details backdrop.
                    client.getMoviePhotos(tmdbId, count = 1).firstOrNull()
                }.getOrNull()?.takeIf { it.isNotBlank() }
                    ?: details?.backdropUrl?.takeIf { it.isNotBlank() }
                val logo = runCatching {
                    client.getMovieLogoUrl(tmdbId)
                }.getOrNull()
                val director = runCatching {
                    client.getMovieDirector(tmdbId)
                }.getOrNull()
                val cast = runCatching {
                    client.getMovieCast(tmdbId, limit = 8)
                }.getOrNull().orEmpty().map { cm ->
                    CastMember(cm.name, cm.character, cm.profilePath)
                }
                // Empty parts are skipped. If every part is missing, meta becomes null rather than
                // an empty string.
                val meta = if (details != null) buildList {
                    if (details.year.isNotBlank()) add(details.year)
                    details.genres.firstOrNull()?.let { add(it) }
                    if (details.certification.isNotBlank()) add(details.certification)
                    // Runtime is split into hours and minutes. For example, 130 → "2h 10m" and 45
                    // → "0h 45m".
                    if (details.runtimeMinutes > 0) add("${details.runtimeMinutes / 60}h ${details.runtimeMinutes % 60}m")
                }.joinToString("   ·   ").takeIf { it.isNotBlank() }
                else null
                val bundle = Art(
                    tmdbId = tmdbId,
                    backdropUrl = backdrop?.takeIf { it.isNotBlank() },
                    posterUrl = details?.takeIf { it.posterPath.isNotBlank() }?.posterUrl,
                    logoUrl = logo?.takeIf { it.isNotBlank() },
                    director = director?.takeIf { it.isNotBlank() },
                    meta = meta,
                    synopsis = details?.overview?.takeIf { it.isNotBlank() },
                    cast = cast,
                    seasons = 0,
                    genres = details?.genres ?: emptyList(),
                    certification = details?.certification ?: "",
                )
                // Written only after an id was found. Failed searches leave no record behind, so
                // the next call searches again.
                write(app, vodId, bundle, tv = false)
                bundle
            }
        }
    }

    /** Series-level resolve: one TMDB lookup per series. */
    private suspend fun resolveTv(
        app: Context,
        client: TmdbClient,
        vodId: String,
        cleanTitle: String,
        year: Int?,
        override: Int? = null,
    ): Art? = withContext(Dispatchers.IO) {
        val tmdbId = override?.toString() ?: runCatching {
            client.searchBestTv(cleanTitle, year?.toString())?.tmdbId
        }.getOrNull()
        if (tmdbId.isNullOrBlank()) return@withContext null
        val details = runCatching { client.getTvDetails(tmdbId) }.getOrNull()
        val tvPhoto = runCatching { client.getTvPhotos(tmdbId, count = 1).firstOrNull() }.getOrNull()?.takeIf { it.isNotBlank() }
        val backdrop = tvPhoto
            ?: details?.backdropUrl?.takeIf { it.isNotBlank() }
        val logo = runCatching { client.getTvLogoUrl(tmdbId) }.getOrNull()
        // Airing info supplies the show's status for the meta strip.
        val airing = runCatching { client.getTvAiringInfo(tmdbId) }.getOrNull()
        val cast = runCatching { client.getTvCast(tmdbId, limit = 8) }.getOrNull().orEmpty()
            .map { cm -> CastMember(cm.name, cm.character, cm.profilePath) }
        // 0 when details could not be fetched.
        val seasons = details?.numberOfSeasons ?: 0
        val meta = buildList {
            details?.year?.takeIf { it.isNotBlank() }?.let { add(it) }
            // For example, 1 → "1 Season" and 3 → "3 Seasons". Zero seasons, including when
            // details failed, adds nothing.
            if (seasons > 0) add(if (seasons == 1) "1 Season" else "$seasons Seasons")
            details?.genres?.firstOrNull()?.let { add(it) }
            // Airing status, when TMDB reports one.
            airing?.status?.takeIf { it.isNotBlank() }?.let { add(it) }
        }.joinToString("   ·   ").takeIf { it.isNotBlank() }
        val bundle = Art(
            tmdbId = tmdbId,
            backdropUrl = backdrop?.takeIf { it.isNotBlank() },
            posterUrl = details?.takeIf { it.posterPath.isNotBlank() }?.posterUrl,
            logoUrl = logo?.takeIf { it.isNotBlank() },
            director = null,
            meta = meta,
            synopsis = details?.overview?.takeIf { it.isNotBlank() },
            cast = cast,
            seasons = seasons,
            genres = details?.genres ?: emptyList(),
            certification = details?.certification ?: "",
        )
        write(app, vodId, bundle, tv = true)
        bundle
    }

    /**
     * Best-effort background prefetch for a single VOD id. A cache hit is handed to [onReady]
     * immediately; otherwise the art is resolved in the background (once per key at a time) and
     * [onReady] is called on the main thread on success.
     */
    fun warm(
        context: Context,
        vodId: String,
        cleanTitle: String,
        year: Int? = null,
        tv: Boolean = false,
        onReady: ((Art) -> Unit)? = null,
    ) {
        if (vodId.isBlank()) return
        // A cache hit calls onReady synchronously on the caller's thread, not via Main.
        val cached = cachedArt(context, vodId, tv)
        if (cached != null) {
            onReady?.invoke(cached)
            return
        }
        val k = key(vodId, tv)
        // Only one resolve per key runs at a time. A second warm() for the same key while one is
        // running returns without calling its onReady.
        if (!inFlight.add(k)) return
        val app = context.applicationContext
        scope.launch {
            // Exceptions are swallowed. A null result simply means onReady is never called.
            val art = runCatching { resolveArt(app, vodId, cleanTitle, year, tv) }.getOrNull()
            // The key is removed even when the resolve failed, so a later warm() can retry.
            inFlight.remove(k)
            if (art != null && onReady != null) {
                withContext(Dispatchers.Main) { onReady(art) }
            }
        }
    }

    /**
     * A concurrent set, because warm() callers and the IO coroutines both touch it.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    /**
     * Null fields are stored as "". cachedArt() maps blank strings back to null, so both sides
     * must keep the same field names.
     */
    private fun write(context: Context, vodId: String, art: Art, tv: Boolean) {
        val castArr = JSONArray()
        art.cast.forEach { c ->
            castArr.put(JSONObject().apply {
                put("name", c.name)
                put("character", c.character ?: "")
                put("profilePath", c.profilePath ?: "")
            })
        }
        val o = JSONObject()
            .put("ts", System.currentTimeMillis())
            .put("tmdbId", art.tmdbId)
            .put("backdrop", art.backdropUrl ?: "")
            .put("poster", art.posterUrl ?: "")
            .put("logo", art.logoUrl ?: "")
            .put("director", art.director ?: "")
            .put("meta", art.meta ?: "")
            .put("synopsis", art.synopsis ?: "")
            .put("cast", castArr)
            .put("seasons", art.seasons)
            .put("cert", art.certification)
            .put("genres", JSONArray().also { arr -> art.genres.forEach { arr.put(it) } })
        // apply() writes to disk asynchronously. The memory put below makes the new bundle visible
        // to cachedArt() straight away.
        context.getSharedPreferences(ART_CACHE, Context.MODE_PRIVATE)
            .edit().putString(key(vodId, tv), o.toString()).apply()
        memCache.put(key(vodId, tv), art)
    }
}
