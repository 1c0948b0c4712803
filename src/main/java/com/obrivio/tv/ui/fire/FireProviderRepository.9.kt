package com.obrivio.tv.ui.fire

import android.content.Context
import com.obrivio.tv.data.NetCompat
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.VodProgressStore
import org.json.JSONObject

class FireProviderRepository(context: Context) {

    companion object {
        private const val CONTINUE_WATCHING_LIMIT = 40
        /**
         * This getter returns the enrichment service's pattern on every access, so both classes
         * strip the same prefixes.
         */
        private val PROVIDER_PREFIX_RE: Regex get() = FireTmdbEnrichmentService.PROVIDER_PREFIX_RE
    }

    private val appContext = context.applicationContext

    private fun jsonToItem(obj: JSONObject): FireContentItem? {
        val id = obj.optString("id").trim()
        val title = obj.optString("title").trim()
        // The type must match an enum constant name exactly; a missing or unknown type rejects the
        // item before the id and title are checked.
        val type = runCatching { FireContentType.valueOf(obj.optString("type")) }.getOrNull() ?: return null
        if (id.isBlank() || title.isBlank()) return null
        return FireContentItem(
            id = id,
            title = title,
            sourceTitle = obj.optString("sourceTitle").trim().ifBlank { title },
            type = type,
            categoryId = obj.optString("categoryId").trim(),
            imageUrl = obj.optString("imageUrl").trim(),
            sourceImageUrl = obj.optString("sourceImageUrl").trim().ifBlank {
                obj.optString("imageUrl").trim()
            },
            backdropUrl = obj.optString("backdropUrl").trim(),
            sourceBackdropUrl = obj.optString("sourceBackdropUrl").trim().ifBlank {
                obj.optString("backdropUrl").trim()
            },
            logoUrl = obj.optString("logoUrl").trim(),
            overview = obj.optString("overview").trim(),
            sourceOverview = obj.optString("sourceOverview").trim().ifBlank {
                obj.optString("overview").trim()
            },
            year = obj.optString("year").trim(),
            rating = obj.optString("rating").trim(),
            runtimeOrSeasons = obj.optString("runtimeOrSeasons").trim(),
            playableUrl = obj.optString("playableUrl").trim(),
            tmdbId = obj.optString("tmdbId").trim(),
            matchConfidence = obj.optDouble("matchConfidence", 0.0),
            isWatched = obj.optBoolean("isWatched", false)
        )
    }

    private fun slug(value: String): String {
        val normalized = value.lowercase()
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
        // For example "Action & Adventure!" becomes "action_adventure"; input with no ASCII
        // letters or digits becomes "row".
        return normalized.ifBlank { "row" }
    }

    private fun resolveProviderStatus(): FireProviderStatus {
        // The network is checked first, so a device that is offline reports OFFLINE even when
        // credentials are missing.
        if (!isNetworkAvailable()) return FireProviderStatus.OFFLINE
        return if (
            prefs.baseUrl.trim().isBlank()
            || prefs.username.trim().isBlank()
            || prefs.password.trim().isBlank()
        ) {
            FireProviderStatus.PROVIDER_ISSUE
        } else {
            FireProviderStatus.ACTIVE
        }
    }

    private fun buildFavorites(
        moviesCatalog: List<FireContentItem>,
        seriesCatalog: List<FireContentItem>
    ): List<FireContentItem> {
        val movieLookup = resolveCollectionMap("movies", moviesCatalog)
        val seriesLookup = resolveCollectionMap("series", seriesCatalog)
        val movies = prefs.movieFavoriteIds.mapNotNull { movieLookup[it] }
        val series = prefs.seriesFavoriteIds.mapNotNull { seriesLookup[it] }
        // Movies come before series, each in the stored id order; ids found in neither the catalog
        // nor the cache are dropped.
        return movies + series
    }

    private fun buildWatchLater(
        moviesCatalog: List<FireContentItem>,
        seriesCatalog: List<FireContentItem>
    ): List<FireContentItem> {
        val movieLookup = resolveCollectionMap("movies", moviesCatalog)
        val seriesLookup = resolveCollectionMap("series", seriesCatalog)
        val movies = prefs.movieWatchLaterIds.mapNotNull { movieLookup[it] }
        val series = prefs.seriesWatchLaterIds.mapNotNull { seriesLookup[it] }
        return movies + series
    }

    private fun buildClassics(
        moviesCatalog: List<FireContentItem>,
        seriesCatalog: List<FireContentItem>
    ): List<FireContentItem> {
        val movieLookup = resolveCollectionMap("movies", moviesCatalog)
        val seriesLookup = resolveCollectionMap("series", seriesCatalog)
        val movies = prefs.movieClassicIds.mapNotNull { movieLookup[it] }
        val series = prefs.seriesClassicIds.mapNotNull { seriesLookup[it] }
        return movies + series
    }

    private fun resolveCollectionMap(
        mode: String,
        currentItems: List<FireContentItem>
    ): Map<String, FireContentItem> {
        val byId = LinkedHashMap<String, FireContentItem>()
        currentItems.forEach { byId[it.id] = it }
        // Falls back to the last-known snapshot; if neither exists the lookup holds only the
        // current catalog items.
        val liveSnapshot = cacheStore.load(mode)
            ?: cacheStore.loadLastKnown(mode)
        val liveItems = liveSnapshot?.items
            .orEmpty()
            .map { vodItem ->
                vodItem.toFireItem(
                    if (mode.equals("series", ignoreCase = true)) FireContentType.SERIES else FireContentType.MOVIE
                )
            }
            .let { mergeCachedEnrichment(it) }
            .let { annotateWatchState(it) }
        // putIfAbsent keeps the current catalog entry when an id is in both, so the cached
        // snapshot only fills in ids the current catalog lacks.
        liveItems.forEach { item -> byId.putIfAbsent(item.id, item) }
        return byId
    }

    private fun buildCollectionIdSet(type: FireContentType): Set<String> {
        val out = HashSet<String>(256)
        when (type) {
            FireContentType.MOVIE -> {
                out.addAll(prefs.movieFavoriteIds)
                out.addAll(prefs.movieWatchLaterIds)
                out.addAll(prefs.movieClassicIds)
            }
            FireContentType.SERIES -> {
                out.addAll(prefs.seriesFavoriteIds)
                out.addAll(prefs.seriesWatchLaterIds)
                out.addAll(prefs.seriesClassicIds)
                out.addAll(prefs.seriesFollowedIds)
            }
            else -> Unit
        }
        // Only unfinished entries add ids here, and only from movieId or seriesId; the contentKey
        // fallback used for Continue Watching is not applied.
        progressStore.listRecent(progressStore.activeProfileId, 40).forEach { progress ->
            if (progress.completed) return@forEach
            progress.movieId?.trim()?.takeIf { it.isNotEmpty() }?.let { movieId ->
                if (type == FireContentType.MOVIE) out.add(movieId)
            }
            progress.seriesId?.trim()?.takeIf { it.isNotEmpty() }?.let { seriesId ->
                if (type == FireContentType.SERIES) out.add(seriesId)
            }
        }
        return out
    }

    private fun buildContinueWatching(
        moviesCatalog: List<FireContentItem>,
        seriesCatalog: List<FireContentItem>
    ): List<FireContentItem> {
        val progress = progressStore.listRecent(progressStore.activeProfileId, CONTINUE_WATCHING_LIMIT)
        val moviesById = moviesCatalog.associateBy { it.id }
        val seriesById = seriesCatalog.associateBy { it.id }
        val out = ArrayList<FireContentItem>()
        val seen = HashSet<String>()
        progress.forEach { item ->
            if (item.completed || item.positionMs <= 0L || item.durationMs <= 0L) return@forEach
            val card = when {
                // A non-blank movieId decides the lookup: if that id is not in the movie catalog
                // the entry is dropped, with no series fallback.
                !item.movieId.isNullOrBlank() -> moviesById[item.movieId]
                else -> {
                    val seriesId = resolveContinueWatchingSeriesId(item) ?: return@forEach
                    seriesById[seriesId]
                }
            } ?: return@forEach
            // The key is the card, not the episode, so several progress entries for one series
            // give a single card, and the first one listed wins.
            val key = "${card.type}:${card.id}"
            if (seen.add(key)) out += card
        }
        return out
    }

    private fun resolveContinueWatchingSeriesId(progress: VodProgressStore.PlaybackProgress): String? {
        progress.seriesId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // Fall back to the id embedded in a "series:<id>[:...]" content key
        val contentKeyRaw = progress.contentKey.trim()
        if (contentKeyRaw.startsWith("series:")) {
            // For example "series:123:s1e2" yields "123"; "series:" alone yields null.
            val parsed = contentKeyRaw.removePrefix("series:")
                .substringBefore(':')
                .trim()
            if (parsed.isNotEmpty()) return parsed
        }
        return null
    }

    private fun isNetworkAvailable(): Boolean = NetCompat.isOnline(appContext)

    private fun VodItem.toFireItem(type: FireContentType): FireContentItem {
        // A missing or blank container extension builds the movie URL with "mp4".
        val ext = containerExtension?.trim().orEmpty().ifBlank { "mp4" }
        val playable = when (type) {
            FireContentType.MOVIE -> buildMovieUrl(id, ext)
            FireContentType.SERIES -> ""
            FireContentType.LIVE -> ""
        }
        // Strip provider prefixes, "XX |" and short tag prefixes, a trailing release year,
        // and collapse repeated whitespace.
        val cleanTitle = name
            .replace(PROVIDER_PREFIX_RE, "")
            .replace(Regex("^\\S+\\s*\\|\\s*"), "")
            .replace(Regex("^[A-Za-z]{2,6}[+#]?\\s*[-–—:]\\s*"), "")
            .replace(Regex("\\s*\\((19|20)\\d{2}\\)\\s*$"), "")
            .replace(Regex("\\s+(19|20)\\d{2}\\s*$"), "")
            .replace(Regex("\\s{2,}"), " ")
            .trim()
        return FireContentItem(
            id = id,
            title = cleanTitle.ifBlank { name },
            sourceTitle = cleanTitle.ifBlank { name },
            type = type,
            categoryId = categoryId,
            imageUrl = coverUrl.orEmpty(),
            sourceImageUrl = coverUrl.orEmpty(),
            backdropUrl = "",
            sourceBackdropUrl = "",
            logoUrl = "",
            overview = synopsis.orEmpty(),
            sourceOverview = synopsis.orEmpty(),
            year = "",
            rating = "",
            runtimeOrSeasons = if (type == FireContentType.SERIES) "Series" else "Movie",
            playableUrl = playable
        )
    }

}
