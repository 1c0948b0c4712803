package com.obrivio.tv.ui.fire

import android.content.Context
import android.util.Log
import com.obrivio.tv.ui.fire.data.FireMediaCacheManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class FireTmdbEnrichmentService(private val context: Context) {
    private val tag = "FIRE_TMDB_ENRICH"

    private val cacheManager = FireMediaCacheManager(context)
    private val videosMutexMap = ConcurrentHashMap<String, Mutex>()
    private val videosCacheHits = AtomicLong(0)

    internal fun buildSearchTitleVariants(raw: String): List<String> {
        val original = raw.trim()
        if (original.isBlank()) return emptyList()

        var t = original
        // Common: "0123. Title"
        t = Regex("^\\d{1,4}\\.\\s+").replace(t, "")
        // Common provider prefixes ("AB12 -", "ABC+ -", "ABC|", "ABC |", etc.)
        t = PROVIDER_PREFIX_RE.replace(t, "")
        t = Regex("^\\S+\\s*\\|\\s*").replace(t, "")
        // This also removes any real leading word of 2–6 letters that is followed by a dash or
        // colon.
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
        t = Regex("\\s+(19|20)\\d{2}\\s*$").replace(t, "")

        // Strip " (US)" style country tags.
        t = Regex("\\s*\\([A-Z]{2,3}\\)").replace(t, "")
        // Strip trailing " (6473)" counters.
        t = Regex("\\s*\\(\\d+\\)\\s*$").replace(t, "")

        // Remove common VOD noise tokens.
        t = Regex("(?i)\\b(xtream|xstream|vod|movie|series|tv|live)\\b\\s*[:\\-]?\\s*").replace(t, " ")

        // Collapse whitespace.
        t = Regex("\\s{2,}").replace(t, " ").trim()
        // The form before the "Title - Title" dedupe is kept as a separate variant.
        val collapsed = t
        // Dedupe patterns like "Title - Title".
        t = Regex("(?i)^(.+?)\\s+-\\s+\\1$").replace(t, "$1").trim()

        // The untouched input comes first, then the cleaned forms; blanks and duplicates are
        // dropped, so this returns one to three entries.
        return listOf(original, collapsed, t)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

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
        // Media type is part of the key, so a movie and a TV show with the same id don't share
        // entries.
        val key = "videos_${mediaType}_$tmdbId"
        val missKey = "${key}_miss"
        // A recent empty result is remembered for 15 minutes and checked before the positive
        // cache, so repeated lookups of an item without trailers skip the network.
        if (cacheManager.readString(missKey, 15 * 60 * 1000L) != null) {
            Log.i(tag, "TMDB_TRAILER_CACHE_HIT key=$missKey type=miss")
            return emptyList()
        }

        readTimedCache(key)?.let { cached ->
            videosCacheHits.incrementAndGet()
            Log.i(tag, "TMDB_TRAILER_CACHE_HIT key=$key type=videos")
            return decodeTrailerCandidates(cached)
        }

        // One mutex per cache key, so concurrent lookups for the same item make a single fetch
        // while different items don't block each other.
        val mutex = videosMutexMap.getOrPut(key) { Mutex() }

        // Any failure yields an empty list without writing the miss marker, so the next call tries
        // the network again.
        return runCatching {
            mutex.withLock {
                // Re-check under the lock; another caller may have filled the cache meanwhile.
                if (cacheManager.readString(missKey, 15 * 60 * 1000L) != null) {
                    Log.i(tag, "TMDB_TRAILER_CACHE_HIT key=$missKey type=miss_locked")
                    return@withLock emptyList()
                }
                readTimedCache(key)?.let { cached ->
                    videosCacheHits.incrementAndGet()
                    Log.i(tag, "TMDB_TRAILER_CACHE_HIT key=$key type=videos_locked")
                    return@withLock decodeTrailerCandidates(cached)
                }

                var candidates = requestVideos(token, mediaType, tmdbId, includeLanguage = true)
                if (candidates.isEmpty()) {
                    Log.i(tag, "TMDB_VIDEOS_RETRY endpoint=/$mediaType/$tmdbId/videos retry=without_language")
                    // Some titles only have videos outside the requested language, so an empty
                    // localized list is retried unfiltered.
                    candidates = requestVideos(token, mediaType, tmdbId, includeLanguage = false)
                }

                if (candidates.isEmpty()) {
                    cacheManager.writeString(missKey, "1", 15 * 60 * 1000L)
                } else {
                    // Candidates are stored in list order, so the first-is-best selection holds
                    // after a cache round trip.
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
                    // Found trailers are kept for 7 days (604,800,000 ms).
                    writeTimedCache(key, encoded, 7L * 24L * 60L * 60L * 1000L)
                }
                candidates
            }
        }.getOrElse { emptyList() }
    }
}
