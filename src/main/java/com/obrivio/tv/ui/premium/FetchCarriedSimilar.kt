/*
 * Collects up to 18 catalog movies similar to the current one, each paired with a TMDB-style
 * entry. TMDB similar titles are matched to catalog names first, then the movie's own category
 * fills any remaining slots. A shared id set drops the current movie and duplicates across both
 * passes. Failures in any lookup fall back to empty lists.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.network.TmdbClient

import kotlin.Pair

internal suspend fun fetchCarriedSimilar(act: PremiumMovieDetailsActivity): ArrayList<Pair<TmdbClient.SimilarItem, VodItem>> {
    val db = VodDatabase.get(act)
    val out = ArrayList<Pair<TmdbClient.SimilarItem, VodItem>>()
    val seen = HashSet<String>()
    // Seeding with the current id keeps the movie out of its own results.
    seen.add(act.movieId)

    val sourceTmdb = act.tmdbHint?.trim().orEmpty()
    val token = runCatching { AppPreferences.get(act).tmdbReadToken.trim() }.getOrDefault("")

    // Pass 1 — TMDB similar titles, title-matched against the local catalog.
    if (sourceTmdb.isNotBlank() && token.isNotBlank()) {
        val recs = runCatching { TmdbClient(token).getMovieSimilar(sourceTmdb) }.getOrDefault(emptyList())

        for (s in recs) {
            if (out.size >= 18) break

            val m = runCatching { db.findByTitleLike(act.vodStorePid, "movies", s.title) }
                .getOrDefault(emptyList())
                .firstOrNull { act.matchesTitle(it.name, s.title) }

            if (m != null && seen.add(m.id)) out.add(s to m)
        }
    }

    // Pass 2 — fill up from the movie's own category when TMDB yields too few catalog hits.
    if (out.size < 18 && act.categoryId.isNotBlank()) {
        val shelf = runCatching { db.items(act.vodStorePid, "movies", act.categoryId, 80) }
            .getOrDefault(emptyList())

        for (m in shelf) {
            if (out.size >= 18) break
            if (seen.add(m.id)) {
                // Category items lack TMDB data, so only the cleaned name and cover are filled.
                out.add(
                    TmdbClient.SimilarItem("", act.cleanSimilarTitle(m.name), "", m.coverUrl ?: "", "") to m
                )
            }
        }
    }

    return out
}
