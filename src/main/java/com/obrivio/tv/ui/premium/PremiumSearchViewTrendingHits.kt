package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.ParentalGate
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.search.SearchTrends
import com.obrivio.tv.ui.premium.PremiumSearchView.Hit

/**
 * What to show on an opened search screen before anything is typed, drawn
 * from three layers in order:
 *
 *   1. The top queries from `SearchTrends.topQueries`, one hit each.
 *   2. The TMDB trending feed, matched against the catalog, one hit each.
 *   3. Recently added catalog items (or the catalog in order when too few
 *      were added recently), minus adult categories.
 *
 * Every layer goes through [collectHits] and [consider], so the adult gate
 * and the blank-poster drop apply here too.
 */
internal suspend fun PremiumSearchView.loadTrendingHits(mode: String): List<Hit> {
    // Keyed by hit id with insertion order kept, so earlier layers rank first and a later
    // duplicate never replaces one already placed.
    val out = LinkedHashMap<String, Hit>()
    // 1. Top search queries first. Order preserved; any failure falls through
    //    to the next layer.
    runCatching {
        // Each query adds at most one hit. If a query throws, the hits already added stay and the
        // next layer runs.
        for (q in SearchTrends.topQueries(12)) {
            if (out.size >= 18) break
            consider(out, collectHits(q).take(1))
        }
    }
    // 2. TMDB trending, only if there is headroom AND a token is set.
    val apiKey = "YOUR_TMDB_READ_TOKEN"
    // A blank token skips this layer without calling TMDB.
    if (out.size < 18 && apiKey.isNotBlank()) {
        runCatching {
            // Titles with no catalog match add nothing, so more are fetched than the 18 slots.
            val arts = TmdbClient(apiKey).getTrendingArt(24)
            for (art in arts) {
                if (out.size >= 18) break
                consider(out, collectHits(art.title).take(1))
            }
        }
    }
    // 3. Recency backfill, only when the first two layers left the row thin.
    if (out.size < 8) runCatching {
        // The backfill only runs below 8 hits, while the row cap is 18.
        val db = VodDatabase.get(context)
        val pid = trendingPid(mode)
        val adultCats = db.categories(pid, mode)
            .filter { ParentalGate.isAdultCategoryName(it.name) }
            .mapTo(HashSet()) { it.id }
        // Items added within the last 45 days.
        val sinceMs = System.currentTimeMillis() - 3_888_000_000L
        var pool = db.itemsAddedSince(pid, mode, sinceMs, 120)
        // With fewer than 12 recent items, the first 150 items in catalog order are used instead.
        // Recency is ignored in that case.
        if (pool.size < 12) pool = db.itemsInOrder(pid, mode).take(150)
        // Items with a null or blank cover are dropped here. Adult items are dropped by category
        // id here and by title in consider.
        consider(out, pool.asSequence()
            .filter { it.coverUrl?.isBlank() == false && it.categoryId !in adultCats }
            .map { Hit(it.id, cleanName(it.name), it.coverUrl.orEmpty(), it.categoryId, it.sourceProviderId, it.containerExtension.orEmpty(), it.synopsis.orEmpty(), it.tmdbId, mode == "series") }
            .toList())
    }
    return out.values.toList()
}

/** Adds hits once: never duplicates across layers, never exceeds the row cap,
 *  and drops blank posters and anything the parental gate forbids. */
private fun consider(out: LinkedHashMap<String, Hit>, hits: List<Hit>) {
    for (h in hits) {
        // Return instead of continue: once the row is full, no later hit can fit.
        if (out.size >= 18) return
        // Skipped hits take no slot, so a rejected hit never counts toward the cap of 18.
        if (h.coverUrl.isBlank() || ParentalGate.isAdultTitle(h.title)) continue
        out.putIfAbsent(h.id, h)
    }
}
