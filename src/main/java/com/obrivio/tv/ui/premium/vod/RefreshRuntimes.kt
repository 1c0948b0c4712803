/*
 * Computes total runtimes in minutes for collection items that lack one in runtimeMin. It reads a
 * SharedPreferences cache first and queries TMDB only when a read token exists. It then fills a
 * blank collection overview the same way. Each value found is stored in runtimeMin or
 * collectionOverview and sets the returned flag.
 */
package com.obrivio.tv.ui.premium.vod

import android.content.Context.MODE_PRIVATE
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.TmdbClient

/** Fills the TMDB runtime for collection items not yet in runtimeMin, caching
 *  results in SharedPreferences. Also fills the collection overview when it is
 *  blank. Returns true if a re-render is warranted. */
internal fun CollectionDetailActivity.loadRuntimesChanged(): Boolean {
    val prefs = getSharedPreferences("prem_collection_runtime", MODE_PRIVATE)
    val token = runCatching { AppPreferences.get(this).tmdbReadToken.trim() }
        .getOrNull()?.takeIf { it.isNotBlank() }
    val tmdb = token?.let { runCatching { TmdbClient(it) }.getOrNull() }
    var changed = false
    for (v in collection.items) {
        val tid = v.tmdbId
        if (tid.isBlank() || tid in runtimeMin) continue
        val isTv = v.type == "tv"
        // The type prefix keeps a movie and a show with the same id in separate cache entries.
        val cacheKey = (if (isTv) "t_" else "m_") + tid
        val cached = prefs.getInt(cacheKey, -1)
        if (cached > 0) { runtimeMin[tid] = cached; changed = true; continue }
        val total: Int = when {
            tmdb == null -> 0
            isTv -> runCatching {
                val info = tmdb.getTvAiringInfo(tid)
                // Series total is episodes times episode runtime, with 42 minutes assumed when the
                // runtime is missing: 10 episodes and no runtime give 420.
                if (info == null || info.numberOfEpisodes <= 0) 0
                else info.numberOfEpisodes * (if (info.episodeRunTimeMin > 0) info.episodeRunTimeMin else 42)
            }.getOrDefault(0)
            else -> runCatching { tmdb.getMovieDetails(tid)?.runtimeMinutes ?: 0 }.getOrDefault(0)
        }
        // A zero total is neither cached nor stored, so the item is retried on the next call.
        if (total > 0) {
            runtimeMin[tid] = total
            prefs.edit().putInt(cacheKey, total).apply()
            changed = true
        }
    }
    // Fill a missing collection overview from the TMDB collection endpoint.
    if (collectionOverview.isBlank()) {
        val rawId = collection.id.removePrefix("tmdb-")
        // Only an id that had the tmdb- prefix and is numeric is used: tmdb-123 gives 123, while
        // 123 or tmdb-abc give null.
        val tmdbId = rawId.takeIf { it != collection.id && it.toIntOrNull() != null }
        if (tmdbId != null) {
            val cached = prefs.getString("ov_$tmdbId", null)?.trim().orEmpty()
            val text = cached.ifBlank {
                if (tmdb == null) "" else runCatching {
                    tmdb.getJsonByUrl("https://api.themoviedb.org/3/collection/$tmdbId?language=en-US")
                        ?.optString("overview")?.trim().orEmpty()
                }.getOrNull().orEmpty()
            }
            if (text.isNotBlank()) {
                collectionOverview = text
                if (cached.isBlank()) prefs.edit().putString("ov_$tmdbId", text).apply()
                changed = true
            }
        }
    }
    return changed
}
