/*
 * Pairs TMDB similar shows with local series found by title, keeping at most 12 distinct matches
 * and leaving out the current series.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.network.TmdbClient

internal suspend fun PremiumSeriesDetailsActivity.fetchSimilarCarried(
        token: String, id: String
    ): ArrayList<Pair<TmdbClient.SimilarItem, VodItem>> {
        val tmdb = runCatching { TmdbClient(token).getTvSimilar(id) }.getOrDefault(emptyList())
        if (tmdb.isEmpty()) return ArrayList()
        val dao = VodDatabase.get(this)
        val out = ArrayList<Pair<TmdbClient.SimilarItem, VodItem>>()
        val seenIds = HashSet<String>()
        for (entry in tmdb) {
            if (out.size >= 12) break
            // Takes the first title-like row that matchesTitle accepts, and a lookup error or no
            // match skips the entry.
            val hit = runCatching { dao.findByTitleLike(vodStorePid, "series", entry.title) }
                .getOrDefault(emptyList())
                .firstOrNull { matchesTitle(it.name, entry.title) }
                ?: continue
            if (hit.id == seriesId) continue
            // add returns false for an id already seen, so when several TMDB entries match one
            // series only the first is kept.
            if (!seenIds.add(hit.id)) continue
            out.add(entry to hit)
        }
        return out
    }
