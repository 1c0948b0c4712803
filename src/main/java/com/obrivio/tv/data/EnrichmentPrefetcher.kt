/*
 * Keeps on-device caches of TMDb data warm while the user browses, so later screens can read them
 * without a network call. The focus callbacks share one pending job: each call cancels the
 * previous one and waits 350 ms, so only the last of several quick focus changes triggers a
 * prefetch. Each prefetch first resolves a TMDb id, either from the id cache or from a search on a
 * cleaned title. It then stores season 1 episodes or a movie cast in SharedPreferences as JSON
 * stamped with its write time. Readers treat entries older than their TTL as absent.
 */
package com.obrivio.tv.data

import android.content.Context
import com.obrivio.tv.network.TmdbClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Debounced TMDb warm cache while browsing (never during playback). */
object EnrichmentPrefetcher {
    private const val ID_CACHE = "hudson_tmdb_id_cache"
    private const val EP_CACHE = "hudson_tmdb_episode_cache"
    private const val MOVIE_CACHE = "hudson_tmdb_movie_cache"
    /**
     * 30 days in milliseconds (2,592,000,000). The episode and movie TTLs below use the same
     * arithmetic for 7 days.
     */
    private const val ID_TTL_MS = 30L * 24 * 60 * 60 * 1000
    private const val EP_TTL_MS = 7L * 24 * 60 * 60 * 1000
    private const val MOVIE_TTL_MS = 7L * 24 * 60 * 60 * 1000
    /**
     * Holds "s_<seriesId>" and "m_<vodId>" keys while a prefetch runs, so a second request for the
     * same item returns at once. Each launched body removes its key in a finally block.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    /**
     * The SupervisorJob keeps one failing prefetch from cancelling the scope and every other
     * prefetch in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One job is shared by series and movies, so focusing a movie also cancels a pending series
     * prefetch.
     */
    @Volatile private var debounceJob: Job? = null

    fun onSeriesFocused(context: Context, seriesId: String, title: String) {
        val app = context.applicationContext
        // Cancelling only stops the 350 ms wait. Once prefetchSeries has run, its work sits in a
        // separately launched coroutine that this cancel does not reach.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(350)
            prefetchSeries(app, seriesId, title)
        }
    }

    fun onMovieFocused(context: Context, vodId: String, title: String, containerExt: String?) {
        val app = context.applicationContext
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(350)
            prefetchMovie(app, vodId, title)
        }
    }

    fun prefetchSeries(context: Context, seriesId: String, title: String) {
        // Returns before reading preferences or touching the network while quiet mode reports
        // playback as active.
        if (PlaybackQuietMode.isActive()) return
        val token = AppPreferences(context).tmdbReadToken.trim()
        if (token.isBlank() || seriesId.isBlank()) return
        val key = "s_$seriesId"
        // add returns false when the key is already present, meaning the same item is already
        // being fetched.
        if (!inFlight.add(key)) return
        scope.launch {
            try {
                val client = TmdbClient(token)
                // Ids are cached under "series_<seriesId>". Only a miss or an expired entry leads
                // to a title search.
                val tmdbId = cachedId(context, "series_$seriesId") ?: run {
                    val query = cleanTitle(title)
                    // Returning from the launch still runs the finally block, so the in-flight key
                    // is always released.
                    if (query.isBlank()) return@launch
                    // A thrown error or a null result becomes an empty string. Nothing is cached
                    // in that case, so the next focus tries the search again.
                    runCatching { client.searchBestTv(query, null)?.tmdbId }.getOrNull().orEmpty().also {
                        if (it.isNotBlank()) putId(context, "series_$seriesId", it)
                    }
                }
                if (tmdbId.isBlank()) return@launch
                // Freshness is checked only after the id is known, because episode entries are
                // keyed by TMDb id and season.
                if (episodeCacheFresh(context, tmdbId, 1)) return@launch
                val eps = runCatching { client.getTvSeasonEpisodes(tmdbId, 1) }.getOrNull()
                // A failed or empty result writes nothing, so the season still counts as stale
                // next time.
                if (!eps.isNullOrEmpty()) writeEpisodeCache(context, tmdbId, 1, eps)
            } finally {
                inFlight.remove(key)
            }
        }
    }

    fun prefetchMovie(context: Context, vodId: String, title: String) {
        if (PlaybackQuietMode.isActive()) return
        val token = AppPreferences(context).tmdbReadToken.trim()
        if (token.isBlank() || vodId.isBlank()) return
        val key = "m_$vodId"
        if (!inFlight.add(key)) return
        scope.launch {
            try {
                // Movie entries are keyed by vodId, so freshness can be checked before any id
                // lookup or client creation.
                if (movieCacheFreshByVod(context, vodId)) return@launch
                val client = TmdbClient(token)
                val tmdbId = cachedId(context, "movie_$vodId") ?: run {
                    val query = cleanTitle(title)
                    if (query.isBlank()) return@launch
                    runCatching { client.searchBestMovie(query, null)?.tmdbId }.getOrNull().orEmpty().also {
                        if (it.isNotBlank()) putId(context, "movie_$vodId", it)
                    }
                }
                if (tmdbId.isBlank()) return@launch
                // Only an exception stops the write. An empty list is still stored and counts as
                // fresh for 7 days.
                val cast = runCatching { client.getMovieCast(tmdbId, 12) }.getOrNull() ?: return@launch
                writeMovieCache(context, vodId, cast)
            } finally {
                inFlight.remove(key)
            }
        }
    }

    fun readMovieCast(context: Context, vodId: String): List<TmdbClient.ActorHeadshot> {
        val raw = context.getSharedPreferences(MOVIE_CACHE, Context.MODE_PRIVATE)
            .getString("movie_$vodId", null)?.trim().orEmpty()
        if (raw.isBlank()) return emptyList()
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList()
        val updated = root.optLong("updatedAtMs", 0L)
        // An entry with no timestamp reads as 0 and is always treated as expired.
        if (System.currentTimeMillis() - updated > MOVIE_TTL_MS) return emptyList()
        val arr = root.optJSONArray("cast") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // Array slots that are not JSON objects are skipped, not failed.
                val o = arr.optJSONObject(i) ?: continue
                add(
                    TmdbClient.ActorHeadshot(
                        id = o.optString("id"),
                        name = o.optString("name"),
                        character = o.optString("character").takeIf { it.isNotBlank() },
                        profilePath = o.optString("profilePath")
                    )
                )
            }
        }
    }

    private fun movieCacheFreshByVod(context: Context, vodId: String): Boolean {
        val prefs = context.getSharedPreferences(MOVIE_CACHE, Context.MODE_PRIVATE)
        val raw = prefs.getString("movie_$vodId", null)?.trim().orEmpty()
        if (raw.isBlank()) return false
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return false
        return System.currentTimeMillis() - root.optLong("updatedAtMs", 0L) <= MOVIE_TTL_MS
    }

    private fun writeMovieCache(context: Context, vodId: String, cast: List<TmdbClient.ActorHeadshot>) {
        val arr = JSONArray()
        cast.forEach { c ->
            arr.put(
                JSONObject().apply {
                    put("id", c.id)
                    put("name", c.name)
                    put("character", c.character.orEmpty())
                    put("profilePath", c.profilePath)
                }
            )
        }
        val root = JSONObject().apply {
            put("updatedAtMs", System.currentTimeMillis())
            put("cast", arr)
        }
        context.getSharedPreferences(MOVIE_CACHE, Context.MODE_PRIVATE).edit()
            .putString("movie_$vodId", root.toString())
            .apply()
    }

    private fun cleanTitle(raw: String): String {
        var s = raw.trim()
        // Strips a list number such as "12. ". For example, "3. EN - The Office (2005) [HD]"
        // becomes "EN - The Office (2005) [HD]", then "The Office (2005) [HD]" after the next
        // rule.
        s = s.replace(Regex("^\\d{1,4}\\.\\s+"), "")
        // A leading 2–10 character upper-case tag followed by a dash, colon or bar is dropped, so
        // "EN - " goes while a title word such as "Alien: " stays.
        s = s.replace(Regex("^[A-Z0-9]{2,10}[+\\-]*\\s*[-–—:|]+\\s*"), "")
        // Drops a token of up to 15 non-space characters when a spaced separator follows it, for
        // example "Série – Lost" becomes "Lost".
        s = s.replace(Regex("^\\S{1,15}\\s+[-–—:|｜·]+\\s+"), "")
        // Removes a year from 1900 to 2099 in parentheses, so "The Office (2005) [HD]" becomes
        // "The Office [HD]".
        s = s.replace(Regex("\\s*\\((19|20)\\d{2}\\)"), "")
        s = s.replace(Regex("\\s*\\([A-Z]{2,3}\\)"), "")
        // The lazy match removes each bracket pair on its own, so text between two tags survives.
        s = s.replace(Regex("\\s*\\[.*?\\]"), "")
        s = s.replace(Regex("\\s{2,}"), " ").trim()
        // If every rule stripped the title to nothing, the trimmed original is used as the query.
        return s.ifBlank { raw.trim() }
    }

    fun cachedId(context: Context, key: String): String? {
        val prefs = context.getSharedPreferences(ID_CACHE, Context.MODE_PRIVATE)
        val raw = prefs.getString(key, null)?.trim().orEmpty()
        if (raw.isBlank()) return null
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // Expiry is measured from the "ts" stamp written by putId.
        if (System.currentTimeMillis() - root.optLong("ts", 0L) > ID_TTL_MS) return null
        val id = root.optString("tmdbId").trim()
        // A blank stored id counts as a miss.
        return id.ifBlank { null }
    }

    fun putId(context: Context, key: String, tmdbId: String) {
        if (tmdbId.isBlank()) return
        context.getSharedPreferences(ID_CACHE, Context.MODE_PRIVATE).edit()
            .putString(key, JSONObject().put("tmdbId", tmdbId).put("ts", System.currentTimeMillis()).toString())
            .apply()
    }

    private fun episodeCacheFresh(context: Context, tmdbId: String, season: Int): Boolean {
        val prefs = context.getSharedPreferences(EP_CACHE, Context.MODE_PRIVATE)
        // One entry per TMDb id and season, for example "tv_ep_1396_s1".
        val key = "tv_ep_${tmdbId}_s$season"
        val raw = prefs.getString(key, null)?.trim().orEmpty()
        if (raw.isBlank()) return false
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return false
        return System.currentTimeMillis() - root.optLong("updatedAtMs", 0L) <= EP_TTL_MS
    }

    private fun writeEpisodeCache(context: Context, tmdbId: String, season: Int, data: Map<Int, TmdbClient.TvEpisodeMeta>) {
        val arr = JSONArray()
        // Only the map values are written. Each object carries its own season and episode numbers,
        // so the map keys are not needed to read it back.
        data.values.forEach { ep ->
            arr.put(
                JSONObject().apply {
                    put("seasonNumber", ep.seasonNumber)
                    put("episodeNumber", ep.episodeNumber)
                    put("name", ep.name.orEmpty())
                    put("airDate", ep.airDate.orEmpty())
                    put("overview", ep.overview.orEmpty())
                    put("stillPath", ep.stillPath)
                    put("runtimeMinutes", ep.runtimeMinutes)
                }
            )
        }
        val root = JSONObject().apply {
            put("updatedAtMs", System.currentTimeMillis())
            put("episodes", arr)
        }
        context.getSharedPreferences(EP_CACHE, Context.MODE_PRIVATE).edit()
            .putString("tv_ep_${tmdbId}_s$season", root.toString())
            .apply()
    }
}
