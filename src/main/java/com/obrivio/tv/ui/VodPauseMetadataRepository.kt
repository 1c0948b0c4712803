/*
 * Builds and caches the metadata shown when VOD playback is paused: a title, a cleaned overview, a
 * logo URL and up to six cast members for a movie or TV episode. enrich is the entry point. It
 * cleans the raw title and derives a cache key, then tries readCached, which checks an in-memory
 * map first and then JSON in SharedPreferences with a seven-day age limit. On a miss it looks the
 * title up through TmdbClient and saves the result with writeCache. readCached and writeCache both
 * go through cacheKey, so both caches stay keyed the same way.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.SharedPreferences
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.TmdbClient
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class VodPauseMetadataRepository(context: Context) {
    data class CastPerson(
        val name: String,
        val character: String,
        val profileUrl: String
    )

    data class Metadata(
        val title: String,
        val overview: String,
        val logoUrl: String,
        val tmdbId: String,
        val mediaType: String,
        val cast: List<CastPerson>,
        val updatedAtMs: Long = System.currentTimeMillis()
    )

    private val appContext = context.applicationContext
    private val prefs = AppPreferences.get(appContext)
    private val store: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Process-lifetime cache keyed by cacheKey. readCached fills it from disk and writeCache fills
     * it on every save, so later reads skip JSON parsing.
     */
    private val memory = ConcurrentHashMap<String, Metadata>()

    /**
     * Returns null when there is no entry, the JSON fails to parse, updatedAtMs is missing or
     * zero, or the entry is older than TTL_MS. A stale entry stays in SharedPreferences and is not
     * removed.
     */
    fun readCached(mediaType: String, vodId: String?, title: String, seasonNumber: Int? = null, episodeNumber: Int? = null): Metadata? {
        val key = cacheKey(mediaType, vodId, title, seasonNumber, episodeNumber)
        // An entry already in memory is returned without the age check below.
        memory[key]?.let { return it }
        val raw = store.getString(key, "").orEmpty()
        if (raw.isBlank()) return null
        val parsed = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val updatedAt = parsed.optLong("updatedAtMs", 0L)
        if (updatedAt <= 0L) return null
        if (System.currentTimeMillis() - updatedAt > TTL_MS) return null

        val castJson = parsed.optJSONArray("cast") ?: JSONArray()
        val cast = buildList {
            for (i in 0 until castJson.length()) {
                // Cast elements that are not JSON objects are skipped rather than failing the
                // whole entry.
                val item = castJson.optJSONObject(i) ?: continue
                add(
                    CastPerson(
                        name = item.optString("name").trim(),
                        character = item.optString("character").trim(),
                        profileUrl = item.optString("profileUrl").trim()
                    )
                )
            }
        }
        return Metadata(
            title = parsed.optString("title").trim(),
            overview = parsed.optString("overview").trim(),
            logoUrl = parsed.optString("logoUrl").trim(),
            tmdbId = parsed.optString("tmdbId").trim(),
            mediaType = parsed.optString("mediaType").trim().ifBlank { mediaType },
            cast = cast,
            updatedAtMs = updatedAt
        ).also { memory[key] = it }
    }

    suspend fun enrich(
        mediaType: String,
        vodId: String?,
        rawTitle: String,
        providerOverview: String?,
        seriesTitle: String? = null,
        seasonNumber: Int? = null,
        episodeNumber: Int? = null
    ): Metadata? {
        // Without a TMDB read token, nothing is looked up and the cache is not consulted either.
        val token = prefs.getTmdbReadToken().trim()
        if (token.isBlank()) return null
        val normalized = cleanTitle(rawTitle)
        if (normalized.isBlank()) return null
        // The key is built from the already-cleaned title. Running cleanTitle again inside
        // cacheKey leaves it unchanged, so this key matches the one readCached uses.
        val key = cacheKey(mediaType, vodId, normalized, seasonNumber, episodeNumber)

        // A cached entry with only a partial cast list is fetched again.
        readCached(mediaType, vodId, normalized, seasonNumber, episodeNumber)?.let { cached ->
            if (cached.cast.size >= 6 || cached.cast.isEmpty()) return cached
        }

        // Each enrich call creates its own client from the current token.
        val tmdb = TmdbClient(token)
        val isTv = mediaType.equals("tv", ignoreCase = true)
        // For TV, the search uses the series title when one is given, because rawTitle may be an
        // episode name. Movies always search the cleaned rawTitle.
        val searchTitle = if (isTv) {
            cleanTitle(seriesTitle.orEmpty()).ifBlank { normalized }
        } else {
            normalized
        }
        // A blank or missing TMDB id ends enrichment with null, and nothing is cached.
        val tmdbId = (if (isTv) tmdb.searchBestTv(searchTitle, null)?.tmdbId else tmdb.searchBestMovie(normalized, null)?.tmdbId)
            ?.takeIf { it.isNotBlank() } ?: return null
        val cast = if (isTv) tmdb.getTvCast(tmdbId, 6) else tmdb.getMovieCast(tmdbId, 6)

        val displayTitle: String
        val displayOverview: String
        val logoUrl: String?
        if (isTv) {
            val tvDetails = tmdb.getTvDetails(tmdbId)
            // The episode name and episode overview are only fetched when both season and episode
            // are positive. Otherwise both stay empty and the series details are used instead.
            val episodeName = if (seasonNumber != null && episodeNumber != null && seasonNumber > 0 && episodeNumber > 0) {
                tmdb.getTvSeasonEpisodes(tmdbId, seasonNumber)[episodeNumber]?.name?.trim().orEmpty()
            } else ""
            val episodeOverview = if (seasonNumber != null && episodeNumber != null && seasonNumber > 0 && episodeNumber > 0) {
                tmdb.getTvSeasonEpisodes(tmdbId, seasonNumber)[episodeNumber]?.overview.orEmpty()
            } else ""
            displayTitle = when {
                // For example, season 2, episode 5 named "Pilot" gives "S2E5 • Pilot".
                episodeName.isNotBlank() -> "S${seasonNumber}E${episodeNumber} • $episodeName"
                !tvDetails?.name.isNullOrBlank() -> tvDetails?.name.orEmpty().trim()
                else -> normalized
            }
            // The episode overview wins over the series overview. sanitizeOverview then falls back
            // to the provider text if the TMDB text cleans down to nothing.
            displayOverview = sanitizeOverview(episodeOverview.ifBlank { tvDetails?.overview.orEmpty() }, providerOverview.orEmpty())
            logoUrl = tmdb.getTvLogoUrl(tmdbId)
        } else {
            val movieDetails = tmdb.getMovieDetails(tmdbId)
            displayTitle = movieDetails?.title?.trim().takeIf { !it.isNullOrBlank() } ?: normalized
            displayOverview = sanitizeOverview(movieDetails?.overview.orEmpty(), providerOverview.orEmpty())
            logoUrl = tmdb.getMovieLogoUrl(tmdbId)
        }

        // updatedAtMs takes its default here, so the saved entry's age starts from this moment.
        return Metadata(
            title = displayTitle,
            overview = displayOverview,
            logoUrl = logoUrl.orEmpty(),
            tmdbId = tmdbId,
            mediaType = if (isTv) "tv" else "movie",
            cast = cast.map { person ->
                CastPerson(
                    name = person.name.trim(),
                    character = person.character?.trim().orEmpty(),
                    profileUrl = person.profileUrl.trim()
                )
            }
        ).also {
            writeCache(key, it)
        }
    }

    /**
     * Writes to memory first, so reads on this instance see the entry at once. The
     * SharedPreferences write uses apply(), which is asynchronous. At most six cast members are
     * persisted.
     */
    private fun writeCache(key: String, metadata: Metadata) {
        val castJson = JSONArray().apply {
            metadata.cast.take(6).forEach { person ->
                put(
                    JSONObject().apply {
                        put("name", person.name)
                        put("character", person.character)
                        put("profileUrl", person.profileUrl)
                    }
                )
            }
        }
        val root = JSONObject().apply {
            put("title", metadata.title)
            put("overview", metadata.overview)
            put("logoUrl", metadata.logoUrl)
            put("tmdbId", metadata.tmdbId)
            put("mediaType", metadata.mediaType)
            put("cast", castJson)
            put("updatedAtMs", metadata.updatedAtMs)
        }
        memory[key] = metadata
        store.edit().putString(key, root.toString()).apply()
    }

    /**
     * Uses vodId when it is non-blank, and the lowercased cleaned title otherwise. The episode
     * suffix is only added for TV with positive season and episode. For example, ("TV", null,
     * "Show Name S01E02", 1, 2) gives "pause_meta_tv_show name_s1_e2", and with vodId "123" it
     * gives "pause_meta_tv_123_s1_e2".
     */
    private fun cacheKey(mediaType: String, vodId: String?, title: String, seasonNumber: Int?, episodeNumber: Int?): String {
        val norm = cleanTitle(title).lowercase(Locale.ROOT)
        val id = vodId?.trim().orEmpty()
        val episodeKey = if (mediaType.equals("tv", ignoreCase = true) && (seasonNumber ?: 0) > 0 && (episodeNumber ?: 0) > 0) {
            "_s${seasonNumber}_e${episodeNumber}"
        } else {
            ""
        }
        return "pause_meta_${mediaType.trim().lowercase(Locale.ROOT)}_${if (id.isNotBlank()) id else norm}$episodeKey"
    }

    /**
     * Strips episode markers, "season N" and "episode N" words, a leading 2–4-letter tag followed
     * by a dash or colon, and a trailing year. For example, "EN - Movie Title (2019)" becomes
     * "Movie Title".
     */
    private fun cleanTitle(raw: String): String {
        val base = raw.trim()
        if (base.isBlank()) return ""
        return base
            .replace(Regex("(?i)\\bS\\d{1,2}E\\d{1,2}\\b"), "")
            .replace(Regex("(?i)\\bseason\\s*\\d+\\b"), "")
            .replace(Regex("(?i)\\bepisode\\s*\\d+\\b"), "")
            .replace(Regex("^[A-Za-z]{2,4}\\s*[-–—:]\\s*"), "")
            .replace(Regex("\\s*\\((19|20)\\d{2}\\)\\s*$"), "")
            .replace(Regex("\\s+(19|20)\\d{2}\\s*$"), "")
            .replace(Regex("\\s{2,}"), " ")
            .trim()
    }

    /**
     * The order of preference is TMDB text, then provider text, then a fixed placeholder, so the
     * result is never empty.
     */
    private fun sanitizeOverview(tmdbOverview: String, providerOverview: String): String {
        val fromTmdb = cleanOverview(tmdbOverview)
        if (fromTmdb.isNotBlank()) return fromTmdb
        val fromProvider = cleanOverview(providerOverview)
        if (fromProvider.isNotBlank()) return fromProvider
        return "No description available"
    }

    /**
     * Cuts the text at the first "|", " [", " {" or " - ". It then removes URLs, keyword tokens
     * such as "quality: 1080p" together with the following word, and any bracketed or braced
     * parts. Text left with fewer than 12 letters is dropped. For example, "A heist goes wrong |
     * 1080p" keeps "A heist goes wrong", which has 15 letters.
     */
    private fun cleanOverview(raw: String): String {
        if (raw.isBlank()) return ""
        var text = raw.trim()
        text = text
            .substringBefore("|")
            .substringBefore(" [")
            .substringBefore(" {")
            .substringBefore(" - ")
            .trim()
        text = text.replace(Regex("https?://\\S+"), "")
        text = text.replace(Regex("(?i)\\b(id|tmdb|imdb|provider|source|stream|m3u8|codec|quality|resolution|bitrate|audio|video)\\b\\s*[:=\\-]?\\s*\\S*"), "")
        text = text.replace(Regex("\\[[^\\]]*\\]"), " ")
        text = text.replace(Regex("\\{[^\\}]*\\}"), " ")
        text = text.replace(Regex("\\s{2,}"), " ").trim()
        val letters = text.count { it.isLetter() }
        return if (letters >= 12) text else ""
    }

    companion object {
        private const val PREFS = "hudson_vod_pause_metadata"
        /**
         * Seven days in milliseconds, which is 604,800,000. readCached compares an entry's
         * updatedAtMs against this.
         */
        private const val TTL_MS = 7L * 24L * 60L * 60L * 1000L
    }
}
