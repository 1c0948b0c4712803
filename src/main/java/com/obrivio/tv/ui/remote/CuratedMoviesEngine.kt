/*
 * Builds a JSON payload of movie shelves by matching movie lists fetched through TmdbClient
 * against the movie catalog held in RemoteCatalogStore, and caches the result in shared
 * preferences for six hours. getCuratedMoviesJson serves the cache while it is fresh and otherwise
 * calls buildFresh. buildFresh normalizes titles, intersects each fetched list with the catalog
 * and merges the shelves into one scored list. Without a TMDB read token it falls back to a single
 * shelf of the catalog items with the highest numeric ids. Every payload it builds carries ok,
 * cached, generatedAtMs, shelves and items.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.TmdbClient
import org.json.JSONArray
import org.json.JSONObject

object CuratedMoviesEngine {
    private const val PREFS = "hudson_curated_movies_v1"
    private const val KEY_JSON = "payload_json"
    private const val KEY_AT_MS = "generated_at_ms"
    /**
     * Six hours, which is 21,600,000 ms.
     */
    private const val TTL_MS = 6 * 60 * 60_000L

    fun getCuratedMoviesJson(context: Context): JSONObject {
        val nowMs = System.currentTimeMillis()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cachedAtMs = prefs.getLong(KEY_AT_MS, 0L)
        val cachedJson = prefs.getString(KEY_JSON, null).orEmpty()
        // A missing timestamp reads as 0, so the entry's age is huge and the cache is skipped.
        if (cachedJson.isNotBlank() && nowMs - cachedAtMs <= TTL_MS) {
            // Only the returned copy is marked cached; the stored string keeps false. A corrupt
            // entry yields an empty payload on every call until it ages past TTL_MS.
            return runCatching { JSONObject(cachedJson).put("cached", true) }
                .getOrElse { emptyPayload("cached_decode_failed") }
        }

        var failed = false
        // Network and JSON exceptions from buildFresh land here, so this method does not throw for
        // them.
        val out = runCatching {
            buildFresh(context = context, nowMs = nowMs)
        }.getOrElse { throwable ->
            failed = true
            emptyPayload("curation_failed: ${throwable.javaClass.simpleName}")
        }

        // Empty payloads are stored too, so they are served until the TTL passes. Failure payloads
        // are not stored, so the next call tries again. Write errors are ignored.
        if (!failed) runCatching {
            prefs.edit()
                .putString(KEY_JSON, out.toString())
                .putLong(KEY_AT_MS, nowMs)
                .apply()
        }
        return out
    }

    private fun buildFresh(context: Context, nowMs: Long): JSONObject {
        // Items listed under several categories collapse to the first occurrence of each id.
        val inventory = RemoteCatalogStore.vodMoviesByCategoryId
            .values
            .flatten()
            .distinctBy { it.id }

        if (inventory.isEmpty()) return emptyPayload("inventory_empty")

        val settings = AppPreferences.get(context)
        val tmdbToken = settings.tmdbReadToken.trim()
        if (tmdbToken.isBlank()) {
            // Ids that are not numeric count as 0 and sort last.
            val recently = inventory
                .sortedByDescending { it.id.toLongOrNull() ?: 0L }
                .take(60)
            return JSONObject().apply {
                put("ok", true)
                put("cached", false)
                put("source", "provider_fallback")
                put("generatedAtMs", nowMs)
                // The same 60 items go into the shelf and into the flat list, scored 500 down to
                // 441.
                put("shelves", JSONArray().put(JSONObject().put("id", "recently_added").put("title", "Recently Added").put("items", toItemsArray(recently, baseScore = 500))))
                put("items", toItemsArray(recently, baseScore = 500))
            }
        }

        // Several items can share a key. For example, "Dune (2021)" and "Dune" both map to "dune",
        // and both are then matched.
        val inventoryByTitle = LinkedHashMap<String, MutableList<RemoteCatalogStore.VodItem>>()
        for (item in inventory) {
            val key = normalizeTitle(item.title)
            if (key.isBlank()) continue
            inventoryByTitle.getOrPut(key) { mutableListOf() }.add(item)
        }

        val client = TmdbClient(tmdbToken)
        // The three requests run one after another and fetch only page 1; any exception they throw
        // propagates to getCuratedMoviesJson.
        val trending = client.getTrendingMovies(page = 1)
        val popular = client.getPopularMovies(page = 1)
        val topRated = client.getTopRatedMovies(page = 1)

        val trendingInInventory = intersectShelf(trending, inventoryByTitle)
        val popularInInventory = intersectShelf(popular, inventoryByTitle)
        val topRatedInInventory = intersectShelf(topRated, inventoryByTitle)
        val recentlyInInventory = inventory
            .sortedByDescending { it.id.toLongOrNull() ?: 0L }
            .take(80)

        val merged = LinkedHashMap<String, Pair<RemoteCatalogStore.VodItem, Int>>()

        // Each item keeps its best score across shelves. For example, third in trending gives 998
        // and first in popular gives 800, so 998 is kept.
        fun addShelf(items: List<RemoteCatalogStore.VodItem>, base: Int) {
            items.forEachIndexed { index, item ->
                val score = (base - index).coerceAtLeast(1)
                val current = merged[item.id]
                if (current == null || score > current.second) {
                    merged[item.id] = item to score
                }
            }
        }

        addShelf(trendingInInventory, base = 1000)
        addShelf(popularInInventory, base = 800)
        addShelf(topRatedInInventory, base = 700)
        addShelf(recentlyInInventory, base = 600)

        // The sort is stable, so equal scores keep the order in which they were first inserted; at
        // most 200 items are kept.
        val combined = merged.values
            .sortedByDescending { it.second }
            .map { it.first }
            .take(200)

        val shelves = JSONArray()
        shelves.put(JSONObject().put("id", "trending").put("title", "Trending").put("items", toItemsArray(trendingInInventory, baseScore = 1000)))
        shelves.put(JSONObject().put("id", "popular").put("title", "Popular").put("items", toItemsArray(popularInInventory, baseScore = 800)))
        shelves.put(JSONObject().put("id", "top_rated").put("title", "Top Rated").put("items", toItemsArray(topRatedInInventory, baseScore = 700)))
        shelves.put(JSONObject().put("id", "recently_added").put("title", "Recently Added").put("items", toItemsArray(recentlyInInventory, baseScore = 600)))

        return JSONObject().apply {
            put("ok", true)
            put("cached", false)
            put("source", "tmdb_intersection")
            put("generatedAtMs", nowMs)
            put("shelves", shelves)
            // The flat list is rescored by position from 900, so the merged scores only decide the
            // order.
            put("items", toItemsArray(combined, baseScore = 900))
        }
    }

    /**
     * Results keep the order of the TMDB list, and each catalog item appears once even when
     * several TMDB titles match it.
     */
    private fun intersectShelf(
        tmdbItems: List<com.obrivio.tv.network.TmdbClient.ListedMovie>,
        inventoryByTitle: Map<String, List<RemoteCatalogStore.VodItem>>,
    ): List<RemoteCatalogStore.VodItem> {
        val out = LinkedHashMap<String, RemoteCatalogStore.VodItem>()
        tmdbItems.forEach { movie ->
            val key = normalizeTitle(movie.title)
            if (key.isBlank()) return@forEach
            val matches = inventoryByTitle[key].orEmpty()
            matches.forEach { item -> out.putIfAbsent(item.id, item) }
        }
        return out.values.toList()
    }

    /**
     * The fields other than id, title and imageUrl are fixed values. Score falls by 1 per position
     * with a floor of 1.
     */
    private fun toItemsArray(items: List<RemoteCatalogStore.VodItem>, baseScore: Int): JSONArray {
        return JSONArray().apply {
            items.forEachIndexed { index, item ->
                put(
                    JSONObject().apply {
                        put("kind", "movie")
                        put("id", item.id)
                        put("title", item.title)
                        put("imageUrl", item.posterUrl ?: JSONObject.NULL)
                        put("categoryTitle", JSONObject.NULL)
                        put("watchCount", 0)
                        put("recentPlayAtMs", 0L)
                        put("isNewEpisode", false)
                        put("score", (baseScore - index).coerceAtLeast(1))
                        put("reasons", JSONArray().put("curated"))
                    },
                )
            }
        }
    }

    private fun normalizeTitle(input: String): String {
        val lowered = input.lowercase()
        // Strip parenthetical text such as years.
        val noParens = lowered.replace(Regex("\\(.*?\\)"), " ")
        // Non-ASCII letters become spaces, so "Amélie (2001)!" normalizes to "am lie". Titles made
        // only of brackets or punctuation come out blank and are skipped by callers.
        val cleaned = noParens.replace(Regex("[^a-z0-9 ]"), " ")
        return cleaned.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * ok stays true even for failures; the message carries the reason, and there is no source key.
     */
    private fun emptyPayload(
        message: String,
    ): JSONObject {
        return JSONObject().apply {
            put("ok", true)
            put("cached", false)
            put("message", message)
            put("generatedAtMs", System.currentTimeMillis())
            put("shelves", JSONArray())
            put("items", JSONArray())
        }
    }
}
