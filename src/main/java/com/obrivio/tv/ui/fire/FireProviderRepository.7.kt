package com.obrivio.tv.ui.fire

import android.app.Application
import android.content.SharedPreferences
import com.obrivio.tv.network.TmdbClient
import java.util.Locale
import kotlin.math.max

class FireProviderRepository(private val application: Application) {

    companion object {
        private val PROVIDER_PREFIX_RE: Regex
            get() = FireTmdbEnrichmentService.PROVIDER_PREFIX_RE
    }

    /**
     * Keyed by trimmed TMDB id for status and "<id>_next_air" for the next air date.
     */
    private val trackStatusPrefs: SharedPreferences =
        application.getSharedPreferences("tmdb_track_status", android.content.Context.MODE_PRIVATE)

    // Puts the airing status line into the overview and pairs the item with its tracking score.
    private fun trackedSeriesWithStatus(
        repository: FireProviderRepository,
        token: String,
        item: FireContentItem
    ): Pair<FireContentItem, Int> {
        val info = repository.resolveTrackedInfo(item.tmdbId, token)
        val status = info?.status?.trim().orEmpty()
        val displayStatus = when {
            status.equals("returning series", ignoreCase = true) -> "Returning"
            status.equals("in production", ignoreCase = true) -> "In Production"
            status.equals("planned", ignoreCase = true) -> "Planned"
            status.equals("ended", ignoreCase = true) -> "Ended"
            // Both spellings of canceled collapse to one label so isEndedSeries can match it.
            status.equals("canceled", ignoreCase = true) || status.equals("cancelled", ignoreCase = true) -> "Canceled"
            else -> status
        }.ifBlank { "Tracked" }
        val nextAirText = info?.nextAirDate?.takeIf { it.isNotBlank() }?.let { "Next: $it" }
        val infoLine = listOf(displayStatus, nextAirText.orEmpty()).filter { it.isNotBlank() }.joinToString(" • ")
        // displayStatus is never blank, so infoLine always replaces the item's overview here.
        val enrichedOverview = infoLine.ifBlank { item.overview }
        val enriched = item.copy(
            overview = enrichedOverview,
            sourceOverview = infoLine.ifBlank { item.sourceOverview }
        )
        // Scoring uses the raw cached or remote status, not the display label, so unknown statuses
        // fall to the base of 80.
        val score = repository.trackedScore(status, info?.nextAirDate)
        return enriched to score
    }

    /**
     * Matches only when the overview is the bare label; "Ended • Next: …" is not treated as ended.
     */
    private fun isEndedSeries(pair: Pair<FireContentItem, Int>): Boolean {
        val overview = pair.first.overview.lowercase(Locale.ROOT)
        return overview == "ended" || overview == "canceled" || overview == "cancelled"
    }

    private fun trackedFirstItem(pair: Pair<FireContentItem, Int>): FireContentItem {
        return pair.first
    }

    fun buildFrequentlyWatchedSeries(seriesItems: List<FireContentItem>): List<FireContentItem> {
        if (seriesItems.isEmpty()) return emptyList()
        // With duplicate ids the last item wins, while key order follows first appearance, which
        // breaks score ties.
        val seriesById = seriesItems.associateBy { it.id }
        val progressOrder = progressStore.listRecent(progressStore.getActiveProfileId(), limit = 200)
        val progressScores = LinkedHashMap<String, Int>()
        progressOrder.forEachIndexed { index, item ->
            val seriesId = item.seriesId?.trim().orEmpty().ifBlank { item.episodeId?.trim().orEmpty() }
            if (seriesId.isNotBlank() && seriesById.containsKey(seriesId)) {
                // The most recent entry adds 220; from index 219 on each entry adds 1, and repeats
                // of one series accumulate.
                progressScores[seriesId] = (progressScores[seriesId] ?: 0) + max(1, 220 - index)
            }
        }

        val historyScores = LinkedHashMap<String, Int>()
        watchTrackingStore.getHistory(limit = 800)
            .asSequence()
            .filter { it.type.equals("series", ignoreCase = true) }
            .forEachIndexed { index, item ->
                val seriesId = item.contentKey.substringAfter("xtream:series:", "")
                    .substringBefore(":")
                    .trim()
                if (seriesId.isNotBlank() && seriesById.containsKey(seriesId)) {
                    val recencyWeight = max(1, 120 - index)
                    // Index 0 completed scores 120 + 30 = 150; uncompleted, 136.
                    val completionWeight = if (item.completedAt != null) 30 else 16
                    historyScores[seriesId] = (historyScores[seriesId] ?: 0) + recencyWeight + completionWeight
                }
            }

        return seriesById.keys
            .asSequence()
            .mapNotNull { seriesId ->
                val progressScore = progressScores[seriesId] ?: 0
                val historyScore = historyScores[seriesId] ?: 0
                val item = seriesById[seriesId] ?: return@mapNotNull null
                // Series still in progress and not marked watched get 24 extra.
                val bonus = if (progressScores.containsKey(seriesId) && !item.isWatched) 24 else 0
                val score = progressScore + historyScore + bonus
                if (score <= 0) return@mapNotNull null
                item to score
            }
            .sortedByDescending { it.second }
            .map { it.first }
            .distinctBy { it.id }
            .take(20)
            .toList()
    }

    private fun trackedScore(status: String, nextAirDate: String?): Int {
        val base = when (status.lowercase(Locale.ROOT)) {
            "returning series" -> 300
            "in production" -> 220
            "planned" -> 120
            "ended" -> -1000
            "canceled", "cancelled" -> -1000
            else -> 80
        }
        // Any upcoming air date adds 40, so "returning series" with a date scores 340 and ended or
        // canceled stays far negative (-960) even with one.
        return if (!nextAirDate.isNullOrBlank()) base + 40 else base
    }

    // Looks up airing info remotely when a token is present; otherwise, or when the lookup fails,
    // falls back to the cached status.
    private fun resolveTrackedInfo(tmdbId: String, token: String): TmdbClient.TvAiringInfo? {
        val key = tmdbId.trim()
        if (key.isBlank()) return null
        val cachedStatus = trackStatusPrefs.getString(key, null)?.trim().orEmpty()
        val cachedNext = trackStatusPrefs.getString("${key}_next_air", null)?.trim().orEmpty()
        if (token.isBlank()) {
            if (cachedStatus.isBlank() && cachedNext.isBlank()) return null
            return TmdbClient.TvAiringInfo(
                tmdbId = key,
                status = cachedStatus,
                nextAirDate = cachedNext.takeIf { it.isNotBlank() },
                nextEpisode = null,
                nextAirYmd = null
            )
        }
        // Any exception from the remote call, including network failure, becomes null and drops to
        // the cached values.
        val remote = runCatching { TmdbClient(token).getTvAiringInfo(key) }.getOrNull()
        if (remote != null) {
            // A blank next air date is stored as an empty string, which the cached path reads back
            // as null.
            trackStatusPrefs.edit()
                .putString(key, remote.status)
                .putString("${key}_next_air", remote.nextAirDate.orEmpty())
                .apply()
            return remote
        }
        if (cachedStatus.isBlank() && cachedNext.isBlank()) return null
        return TmdbClient.TvAiringInfo(
            tmdbId = key,
            status = cachedStatus,
            nextAirDate = cachedNext.takeIf { it.isNotBlank() },
            nextEpisode = null,
            nextAirYmd = null
        )
    }

    fun buildRecommended(
        mode: FireBrowseMode,
        movieItems: List<FireContentItem>,
        seriesItems: List<FireContentItem>,
        favorites: List<FireContentItem>,
        watchLater: List<FireContentItem>,
        continueWatching: List<FireContentItem>,
        interestProfile: InterestProfile
    ): List<FireContentItem> {
        val catalog = when (mode) {
            FireBrowseMode.MOVIES -> movieItems
            FireBrowseMode.TV -> seriesItems
        }
        if (catalog.isEmpty()) return emptyList()
        // Seed order is favorites, then watch later, then continue; the first copy of an id is
        // kept, capped at 20.
        val seedPool = (favorites + watchLater + continueWatching)
            .filter { it.type == catalog.first().type }
            .distinctBy { it.id }
            .take(20)
        if (seedPool.isEmpty()) return emptyList()
        val seedCategories = seedPool
            .map { it.categoryId.trim() }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
        val followedSeries = interestProfile.followedSeriesIds
        val seedIds = seedPool.map { it.id }.toHashSet()
        return rankDiscoveryItems(
            pool = catalog.asSequence().filterNot { seedIds.contains(it.id) }.toList(),
            interestProfile = interestProfile,
            preferredType = catalog.first().type
        ) { item ->
            var score = 0
            // A category shared by two seeds gives 24 here, plus 6 from the untrimmed match below.
            val categoryMatch = seedCategories[item.categoryId.trim()]?.times(12) ?: 0
            score += categoryMatch
            if (followedSeries.contains(item.id)) score += 16
            if (seedPool.any { it.categoryId.isNotBlank() && it.categoryId == item.categoryId }) score += 6
            if (sharesSeedKeywords(item, seedPool)) score += 8
            score
        }.take(40)
    }

    private fun rankDiscoveryItems(
        pool: List<FireContentItem>,
        interestProfile: InterestProfile,
        preferredType: FireContentType?,
        extraScore: (FireContentItem) -> Int = { 0 }
    ): List<FireContentItem> {
        if (pool.isEmpty()) return emptyList()
        return pool.asSequence()
            .map { item ->
                var score = 0
                score += (interestProfile.categoryWeights[item.categoryId.trim()] ?: 0) * 10
                if (interestProfile.favoriteIds.contains(item.id)) score += 18
                if (interestProfile.classicIds.contains(item.id)) score += 28
                if (interestProfile.watchLaterIds.contains(item.id)) score += 12
                if (interestProfile.continueIds.contains(item.id)) score += 10
                if (interestProfile.followedSeriesIds.contains(item.id)) score += 16
                // Confidence of at least 0.85 earns both bonuses, 12 in total.
                if (item.matchConfidence >= 0.85) score += 8
                if (item.matchConfidence >= 0.65) score += 4
                score += keywordMatchScore(item, interestProfile.keywordWeights)
                if (preferredType == FireContentType.MOVIE) {
                    // Movies only: a 2020 release adds 80, and negative years are clamped to 0.
                    score += (parseYear(item.year).coerceAtLeast(0) / 25)
                }
                // Items not seen recently get 2, so they survive the positive-score filter with no
                // other signal.
                if (!interestProfile.recentIds.contains(item.id)) score += 2
                score += extraScore(item)
                item to score
            }
            .filter { it.second > 0 }
            .sortedWith(
                compareByDescending<Pair<FireContentItem, Int>> { it.second }
                    .thenByDescending { parseYear(it.first.year) }
                    .thenBy { it.first.title }
            )
            .map { it.first }
            .toList()
    }

}
