package com.obrivio.tv.ui.fire

import android.content.Context
import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class FireProviderRepository(
    val prefs: AppPreferences,
    context: Context
) {
    companion object {
        private val PROVIDER_PREFIX_RE: Regex
            get() = FireTmdbEnrichmentService.PROVIDER_PREFIX_RE
    }

    internal fun buildInterestProfile(
        favorites: List<FireContentItem>,
        classics: List<FireContentItem>,
        watchLater: List<FireContentItem>,
        continueWatching: List<FireContentItem>,
        movieItems: List<FireContentItem>,
        seriesItems: List<FireContentItem>
    ): InterestProfile {
        // The concatenation order sets priority, because distinctBy keeps the first occurrence. An
        // item that is both classic and favorite is weighted at its classics position. The key
        // includes the type, so a movie and a series sharing an id both stay.
        val seeds = (classics + favorites + watchLater + continueWatching)
            .distinctBy { "${it.type}:${it.id}" }

        // Earlier seeds weigh more; the weight decays with position down to a floor of 1.
        val categoryWeights = linkedMapOf<String, Int>()
        seeds.forEachIndexed { index, item ->
            val weight = Math.max(1, 8 - index.coerceAtMost(6))
            val category = item.categoryId.trim()
            if (category.isNotBlank()) {
                categoryWeights[category] = (categoryWeights[category] ?: 0) + weight
            }
        }

        val keywordWeights = linkedMapOf<String, Int>()
        seeds.forEachIndexed { index, item ->
            val weight = Math.max(1, 6 - index.coerceAtMost(5))
            for (keyword in extractInterestKeywords(item.title, item.overview)) {
                keywordWeights[keyword] = (keywordWeights[keyword] ?: 0) + weight
            }
        }

        // Each entry contributes its first non-null id, in the order movie, series, episode.
        val recentKeys = progressStore.listRecent(progressStore.activeProfileId, 40)
            .mapNotNull { it.movieId ?: it.seriesId ?: it.episodeId }
            .toSet()
        // These id sets ignore type, unlike the seed key, so a movie and a series with the same id
        // match each other.
        val favoriteIds = favorites.map { it.id }.toSet()
        val classicIds = classics.map { it.id }.toSet()
        val watchLaterIds = watchLater.map { it.id }.toSet()
        val continueIds = continueWatching.map { it.id }.toSet()
        val followedSeriesIds = prefs.seriesFollowedIds.toSet()

        // Without any seeds, fall back to the categories of the first catalogue items.
        if (categoryWeights.isEmpty()) {
            for (item in movieItems.take(20) + seriesItems.take(20)) {
                val category = item.categoryId.trim()
                if (category.isNotBlank()) {
                    categoryWeights[category] = (categoryWeights[category] ?: 0) + 1
                }
            }
        }

        return InterestProfile(
            categoryWeights,
            keywordWeights,
            recentKeys,
            favoriteIds,
            classicIds,
            watchLaterIds,
            continueIds,
            followedSeriesIds
        )
    }

    private fun extractInterestKeywords(title: String, overview: String): Set<String> {
        val stopWords = setOf(
            "the", "and", "with", "from", "that", "this", "into", "over", "about",
            "episode", "season", "movie", "series"
        )
        // Any character outside a-z and 0-9, including accented letters, becomes a space and
        // splits the word. take(20) runs before toSet, so repeated words count toward the 20.
        return "$title $overview".lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9 ]"), " ")
            .split(Regex("\\s+"))
            .filter { it.length >= 4 && it !in stopWords }
            .take(20)
            .toSet()
    }

    private fun keywordMatchScore(item: FireContentItem, weights: Map<String, Int>): Int {
        if (weights.isEmpty()) return 0
        val text = "${item.title} ${item.overview}".lowercase(Locale.ROOT)
        var score = 0
        for ((keyword, weight) in weights) {
            // This is a substring test, so "rain" also matches "train". Each keyword adds at most
            // 8, however large its summed weight.
            if (text.contains(keyword)) {
                score += Math.min(8, weight)
            }
        }
        return score
    }

    private fun sharesSeedKeywords(item: FireContentItem, seeds: List<FireContentItem>): Boolean {
        val keywords = extractInterestKeywords(item.title, item.overview)
        if (keywords.isEmpty()) return false
        return seeds.any { seed ->
            keywords.intersect(extractInterestKeywords(seed.title, seed.overview)).isNotEmpty()
        }
    }

    // Rotates the row order by the day of the year so the home screen varies daily.
    private fun rotateRows(rows: List<FireRowSection>): List<FireRowSection> {
        if (rows.size >= 2) {
            // With 5 rows on day 37, the offset is 2 and the order becomes rows 2, 3, 4, 0, 1.
            val offset = LocalDate.now().dayOfYear % rows.size
            if (offset != 0) {
                return rows.drop(offset) + rows.take(offset)
            }
        }
        return rows
    }

    internal fun filterRowTopic(
        title: String,
        items: List<FireContentItem>,
        typeHint: FireContentType?
    ): List<FireContentItem> {
        val typed = if (typeHint != null) items.filter { it.type == typeHint } else items
        val normalized = title.lowercase(Locale.ROOT)
        // The first matching branch wins. Favorites and watch-later titles force a type even when
        // typeHint is null.
        return when {
            normalized.contains("movie favorites") -> typed.filter { it.type == FireContentType.MOVIE }
            normalized.contains("series favorites") -> typed.filter { it.type == FireContentType.SERIES }
            normalized.contains("movie watch later") -> typed.filter { it.type == FireContentType.MOVIE }
            normalized.contains("series watch later") -> typed.filter { it.type == FireContentType.SERIES }
            normalized.contains("continue watching") || normalized.contains("because you watched") -> typed
            else -> {
                // A slash becomes a space, and titles split on spaces and bullets but not hyphens.
                // "Top Rated Sci-Fi • Action" gives the tokens "sci-fi" and "action", and an item
                // is kept if either appears.
                val tokens = normalized.replace("/", " ")
                    .split(" ", "\u2022")
                    .map { it.trim() }
                    .filter {
                        it.length >= 3 &&
                            it !in setOf("top", "rated", "movies", "movie", "shows", "show", "series", "tv")
                    }
                // If every token is generic or shorter than 3 characters, the list is only
                // type-filtered.
                if (tokens.isEmpty()) {
                    typed
                } else {
                    typed.filter { item ->
                        val haystack = "${item.title} ${item.overview} ${item.runtimeOrSeasons}"
                            .lowercase(Locale.ROOT)
                        tokens.any { haystack.contains(it) }
                    }
                }
            }
        }
    }

    // Snapshots are kept for 12 hours.
    private fun saveRowSnapshots(mode: FireBrowseMode, rows: List<FireRowSection>) {
        val keys = rows.map { rowSnapshotKey(mode, it) }
        // 43,200,000 ms is 12 × 3,600,000.
        mediaCache.writeIdList(rowSnapshotIndexKey(mode), keys, 43_200_000L)
        for (row in rows) {
            mediaCache.writeString(rowSnapshotKey(mode, row), rowToJson(row).toString(), 43_200_000L)
        }
        mediaCache.prune(listOf("row_snapshot_movies:", "row_snapshot_tv:"), 80)
    }

    private fun loadRowSnapshotState(
        mode: FireBrowseMode,
        providerStatus: FireProviderStatus
    ): FireHomeState? {
        val keys = mediaCache.readIdList(rowSnapshotIndexKey(mode), 43_200_000L)
        if (keys.isEmpty()) return null
        // Keys whose entry has expired or fails to parse are skipped. Rows left with no items are
        // dropped.
        val rows = keys.mapNotNull { key ->
            mediaCache.readString(key, 43_200_000L)?.let { raw ->
                runCatching { jsonToRow(JSONObject(raw)) }.getOrNull()
            }
        }.filter { it.items.isNotEmpty() }
        if (rows.isEmpty()) return null
        // Every remaining row is non-empty, so the first row's first item is always present here.
        return FireHomeState(mode, providerStatus, rows, rows.firstOrNull()?.items?.firstOrNull())
    }

    private fun rowSnapshotIndexKey(mode: FireBrowseMode): String {
        return if (mode == FireBrowseMode.MOVIES) "row_snapshot_movies:index" else "row_snapshot_tv:index"
    }

    private fun rowSnapshotKey(mode: FireBrowseMode, row: FireRowSection): String {
        val prefix = if (mode == FireBrowseMode.MOVIES) "row_snapshot_movies" else "row_snapshot_tv"
        // Rows with the same type and the same title slug share a key, so the later row overwrites
        // the earlier one.
        return "$prefix:${row.type.name}:${slug(row.title)}"
    }

    private fun rowToJson(row: FireRowSection): JSONObject {
        return JSONObject().apply {
            put("type", row.type.name)
            put("title", row.title)
            put("items", JSONArray().apply {
                row.items.forEach { put(itemToJson(it)) }
            })
        }
    }

    private fun jsonToRow(obj: JSONObject): FireRowSection? {
        // An unknown type name or a blank title discards the whole row.
        val type = runCatching { FireRowType.valueOf(obj.optString("type")) }.getOrNull() ?: return null
        val title = obj.optString("title").trim().takeIf { it.isNotBlank() } ?: return null
        val array = obj.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (index in 0 until array.length()) {
                val itemObj = array.optJSONObject(index) ?: continue
                jsonToItem(itemObj)?.let { add(it) }
            }
        }
        return FireRowSection(type, title, items)
    }

    private fun itemToJson(item: FireContentItem): JSONObject {
        return JSONObject().apply {
            put("id", item.id)
            put("title", item.title)
            put("sourceTitle", item.sourceTitle)
            put("type", item.type.name)
            put("categoryId", item.categoryId)
            put("imageUrl", item.imageUrl)
            put("sourceImageUrl", item.sourceImageUrl)
            put("backdropUrl", item.backdropUrl)
            put("sourceBackdropUrl", item.sourceBackdropUrl)
            put("logoUrl", item.logoUrl)
            put("overview", item.overview)
            put("sourceOverview", item.sourceOverview)
            put("year", item.year)
            put("rating", item.rating)
            put("runtimeOrSeasons", item.runtimeOrSeasons)
            put("playableUrl", item.playableUrl)
            put("tmdbId", item.tmdbId)
            put("matchConfidence", item.matchConfidence)
            put("isWatched", item.isWatched)
        }
    }
}
