/*
 * Caches per-person movie credits in private SharedPreferences as one JSON string per trimmed id,
 * stamped with the write time, and offers a title normaliser for matching. put maps each credit to
 * the short keys id, title, year and pop, and get reverses that mapping. get returns null for a
 * blank id, a missing key or unparseable JSON. It also returns stale entries, so callers must
 * check freshness with Entry.isFresh.
 */
package com.obrivio.tv.data

import android.content.Context

import com.obrivio.tv.network.TmdbClient

import org.json.JSONArray
import org.json.JSONObject

/**
 * Actor filmography cache, keyed by TMDB person id and kept fresh for 7 days.
 */
object ActorFilmographyCache {
    private const val PREFS = "actor_filmography_cache"
    private const val KEY_PREFIX = "actor_film_"
    private const val TTL_MS = 7L * 24 * 60 * 60 * 1000

    data class Entry(
        val personId: String,
        val fetchedAt: Long,
        val items: List<TmdbClient.PersonMovieCredit>,
    ) {
        /**
         * An entry written eight days ago gives more than 604,800,000 ms elapsed, so it is not
         * fresh; an entry stored without fetchedAt reads as 0 and is never fresh.
         */
        fun isFresh(now: Long = System.currentTimeMillis()) = (now - fetchedAt) < TTL_MS
    }

    fun get(context: Context, personId: String): Entry? {
        val pid = personId.trim()
        if (pid.isBlank()) return null
        val raw = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("$KEY_PREFIX$pid", null) ?: return null
        return runCatching {
            val obj = JSONObject(raw)
            val arr = obj.optJSONArray("items") ?: JSONArray()
            val items = ArrayList<TmdbClient.PersonMovieCredit>(arr.length())
            for (i in 0 until arr.length()) {
                // Array elements that are not objects are skipped, so they don't fail the whole
                // entry.
                val o = arr.optJSONObject(i) ?: continue
                items.add(
                    TmdbClient.PersonMovieCredit(
                        tmdbId = o.optString("id").trim(),
                        title = o.optString("title").trim(),
                        year = o.optString("year").trim(),
                        popularity = o.optDouble("pop", 0.0),
                    ),
                )
            }
            Entry(
                personId = pid,
                fetchedAt = obj.optLong("fetchedAt", 0L),
                items = items,
            )
        }.getOrNull()
    }

    fun put(context: Context, personId: String, items: List<TmdbClient.PersonMovieCredit>) {
        val pid = personId.trim()
        if (pid.isBlank()) return
        val arr = JSONArray()
        for (m in items) {
            arr.put(
                JSONObject().apply {
                    put("id", m.tmdbId)
                    put("title", m.title)
                    put("year", m.year)
                    put("pop", m.popularity)
                },
            )
        }
        val root = JSONObject().apply {
            // The stamp is the time of this write, not of the upstream fetch, so re-putting old
            // data renews it.
            put("fetchedAt", System.currentTimeMillis())
            put("items", arr)
        }
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("$KEY_PREFIX$pid", root.toString()).apply()
    }

    /**
     * Normalize a title for matching: lowercase, strip bracketed tags,
     * quality/release markers, years, punctuation and a leading article so
     * "The Movie Name (2019) HD" and "movie name" compare equal.
     */
    fun normalizeTitle(raw: String): String {
        if (raw.isBlank()) return ""
        // Brackets, markers and years are removed before punctuation collapses to single spaces,
        // so "The Movie Name (2019) HD" becomes "the movie name" and then "movie name"; each
        // article prefix is removed at most once, in the order the, a, an.
        return raw.lowercase().trim()
            .replace(Regex("[\\[(].*?[)\\]]"), " ")
            .replace(
                Regex(
                    "\\b(hd|sd|4k|uhd|hdr|dolby|atmos|imax|extended|remastered|unrated|directors? cut|special edition)\\b",
                ),
                " ",
            )
            .replace(Regex("\\b(19|20)\\d{2}\\b"), " ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .removePrefix("the ")
            .removePrefix("a ")
            .removePrefix("an ")
            .replace(Regex("\\s+"), " ")
    }
}
