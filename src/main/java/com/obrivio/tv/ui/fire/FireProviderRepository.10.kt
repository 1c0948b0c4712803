package com.obrivio.tv.ui.fire

import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamCategory
import org.json.JSONObject

// Merges cached enrichment into content items, matches titles, and annotates watch state,
// and also holds a few small value holders. Members declared elsewhere in this class that
// are used here:
//   val prefs: AppPreferences
//   private val progressStore: VodProgressStore
//   private val watchTrackingStore: WatchTrackingStore
//   val mediaCache: FireMediaCacheManager
class FireProviderRepository {

    internal fun mergeCachedEnrichment(items: List<FireContentItem>): List<FireContentItem> {
        // Take one snapshot for the whole batch instead of a lookup per item.
        return mergeCachedEnrichment(items, mediaCache.snapshotEnrichment("hero_"))
    }

    // Applies a pre-fetched enrichment snapshot to a batch of items.
    internal fun mergeCachedEnrichment(
        items: List<FireContentItem>,
        snapshot: Map<String, String?>
    ): List<FireContentItem> {
        if (items.isEmpty() || snapshot.isEmpty()) return items
        return items.map { item ->
            val json = snapshot["hero_${item.id}"] ?: return@map item
            // Malformed cached JSON leaves the item untouched.
            val enrichment = runCatching { JSONObject(json) }.getOrNull() ?: return@map item
            // Cross-title guard: skip cached enrichment whose stored provider title shares
            // no significant word with this item's title.
            val storedProviderTitle = enrichment.optString("providerTitle")
                .takeIf { it.isNotBlank() }
            // Without a stored provider title the guard is skipped and the enrichment is applied.
            if (storedProviderTitle != null && !enrichmentTitlesMatch(storedProviderTitle, item.title)) {
                return@map item
            }
            // Blank cached fields keep the item's existing value, so partial enrichment never
            // erases data.
            item.copy(
                title = enrichment.optString("title").ifBlank { item.title },
                tmdbId = enrichment.optString("tmdbId").ifBlank { item.tmdbId },
                imageUrl = enrichment.optString("imageUrl").ifBlank { item.imageUrl },
                backdropUrl = enrichment.optString("backdropUrl").ifBlank { item.backdropUrl },
                logoUrl = enrichment.optString("logoUrl").ifBlank { item.logoUrl },
                overview = enrichment.optString("overview").ifBlank { item.overview },
                year = enrichment.optString("year").ifBlank { item.year },
                rating = enrichment.optString("rating").ifBlank { item.rating },
                runtimeOrSeasons = enrichment.optString("runtimeOrSeasons").ifBlank { item.runtimeOrSeasons },
                matchConfidence = enrichment.optDouble("matchConfidence", item.matchConfidence)
            )
        }
    }

    // Significant-token check: treat the provider title and the enriched title as compatible
    // when they share at least one significant word (len > 3). Used to reject enrichment
    // cached for a different title.
    private fun enrichmentTitlesMatch(a: String, b: String): Boolean {
        // Example: "Star Wars: Episode IV" gives {"star","wars","episode"} and "Star Trek" gives
        // {"star","trek"}; they share "star", so they match.
        fun significant(s: String): Set<String> = PROVIDER_PREFIX_RE.replace(s, "")
            .lowercase()
            .replace(Regex("[^a-z0-9 ]"), " ")
            .split(" ")
            .filter { it.length > 3 }
            .toSet()
        val sa = significant(a)
        val sb = significant(b)
        // A title whose words are all three letters or fewer, like "Up", gives an empty set, so it
        // counts as a match and the enrichment is still applied.
        if (sa.isEmpty() || sb.isEmpty()) return true // not enough evidence to say they differ
        return sa.intersect(sb).isNotEmpty()
    }

    private fun buildMovieUrl(vodId: String, ext: String): String {
        val base = prefs.baseUrl.trim().trimEnd('/')
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        // Any missing credential or id yields an empty string, which callers must treat as no URL.
        if (base.isBlank() || user.isBlank() || pass.isBlank() || vodId.isBlank()) return ""
        return "$base/movie/$user/$pass/$vodId.$ext"
    }

    // Derives the watched flag of each item from the persisted progress and watch tracking state.
    internal fun annotateWatchState(items: List<FireContentItem>): List<FireContentItem> {
        if (items.isEmpty()) return items
        // Collect the sets of fully-watched ids once for the whole batch, then test
        // membership per item.
        val profileId = progressStore.getActiveProfileId()
        // At most 2000 progress records are read, so completions past that limit are only found
        // through the watch tracking lookup.
        val allProgress = progressStore.listUpdatedSince(0L, profileId, 2000)
        val completedMovieIds = HashSet<String>()
        val completedSeriesIds = HashSet<String>()
        for (p in allProgress) {
            if (!p.completed) continue
            p.movieId?.trim()?.takeIf { it.isNotEmpty() }?.let { completedMovieIds.add(it) }
            p.seriesId?.trim()?.takeIf { it.isNotEmpty() }?.let { completedSeriesIds.add(it) }
            // Also derive the bare provider id from the canonical content key.
            val key = p.contentKey.trim()
            // A bare "movie:" key adds an empty id, but the empty-id check when testing movies
            // keeps it from matching anything.
            if (key.startsWith("movie:")) completedMovieIds.add(key.substringAfter("movie:").trim())
            // Only the segment after "series:" and before the next colon is kept, so
            // "series:123:4" marks series "123".
            if (key.startsWith("series:")) completedSeriesIds.add(key.substringAfter("series:").substringBefore(':').trim())
        }
        return annotateWatchState(items, completedMovieIds, completedSeriesIds)
    }

    // Applies pre-fetched completed-id sets to a batch of items, updating only items whose
    // watched flag changes.
    private fun annotateWatchState(
        items: List<FireContentItem>,
        completedMovieIds: Set<String>,
        completedSeriesIds: Set<String>
    ): List<FireContentItem> {
        if (items.isEmpty()) return items
        return items.map { item ->
            val watched = when (item.type) {
                FireContentType.MOVIE -> isMovieWatched(item, completedMovieIds)
                FireContentType.SERIES -> completedSeriesIds.contains(item.id.trim())
                // Live items are never marked watched.
                FireContentType.LIVE -> false
            }
            // Unchanged items are returned as the same instance, so only items whose flag flips
            // get copied.
            if (item.isWatched == watched) item
            else item.copy(isWatched = watched)
        }
    }

    // Checks the trimmed item id against the completed set first, then the watch tracking
    // status for the canonical content key and the trimmed id.
    private fun isMovieWatched(item: FireContentItem, watchedMovieIds: Set<String>): Boolean {
        val rawId = item.id.trim()
        if (rawId.isNotEmpty() && watchedMovieIds.contains(rawId)) return true
        // The canonical key is built from the untrimmed id, while the fallback lookup uses the
        // trimmed one.
        val canonicalKey = progressStore.buildMovieContentKey(item.id, item.playableUrl, item.title)
        return watchTrackingStore.getStatus(canonicalKey).watched
            || watchTrackingStore.getStatus(rawId).watched
    }

    private data class BrowsePayload(
        val items: List<VodItem>,
        val categories: List<XtreamCategory>
    )

    internal data class InterestProfile(
        val categoryWeights: Map<String, Int>,
        val keywordWeights: Map<String, Int>,
        val recentIds: Set<String>,
        val favoriteIds: Set<String>,
        val classicIds: Set<String>,
        val watchLaterIds: Set<String>,
        val continueIds: Set<String>,
        val followedSeriesIds: Set<String>
    )

    private data class MenuPools(
        val movies: List<FireContentItem>,
        val series: List<FireContentItem>
    )

    companion object {
        private val PROVIDER_PREFIX_RE: Regex
            get() = FireTmdbEnrichmentService.PROVIDER_PREFIX_RE
    }
}
