package com.obrivio.tv.ui.fire

import com.obrivio.tv.data.XtreamCategory
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.min

class FireProviderRepository {

    private fun buildGenreRow(
        rowType: FireRowType,
        title: String,
        allItems: List<FireContentItem>,
        categories: List<XtreamCategory>,
        keywords: List<String>
    ): FireRowSection? {
        if (allItems.isEmpty() || categories.isEmpty() || keywords.isEmpty()) return null
        val matchingCategoryIds = categories
            .filter { category ->
                val normalized = category.name.trim().lowercase()
                // This is a case-insensitive substring match on the trimmed category name, not a
                // whole-word match.
                keywords.any { keyword -> normalized.contains(keyword.lowercase()) }
            }
            .map { it.id.trim() }
            .filter { it.isNotBlank() }
            .toSet()
        if (matchingCategoryIds.isEmpty()) return null
        val items = allItems
            .asSequence()
            .filter { it.categoryId.trim() in matchingCategoryIds }
            .distinctBy { it.id }
            .take(20)
            .toList()
        if (items.isEmpty()) return null
        return FireRowSection(rowType, title, items)
    }

    private fun buildProviderDiscoveryRows(
        rowType: FireRowType,
        categories: List<XtreamCategory>,
        byCategoryMap: Map<String, List<FireContentItem>>,
        maxRows: Int,
        interestProfile: InterestProfile,
        mode: FireBrowseMode
    ): List<FireRowSection> {
        if (byCategoryMap.isEmpty() || categories.isEmpty() || maxRows <= 0) return emptyList()
        val rotationSeed = discoveryRotationSeed()
        val recentTitles = recentDiscoveryTitles(mode)
        val blockedCategoryNames = setOf(
            "all", "movies", "movie", "tv", "tv series", "series", "favorites",
            "favorite", "watch later", "continue watching", "recommended"
        )

        return categories
            .asSequence()
            .mapNotNull { category ->
                val categoryId = category.id.trim()
                val title = category.name.trim()
                if (categoryId.isBlank() || title.isBlank()) return@mapNotNull null
                if (title.lowercase() in blockedCategoryNames) return@mapNotNull null
                // Duplicates are removed before the size check, so repeated copies of one item
                // cannot reach the minimum of three.
                val items = byCategoryMap[categoryId].orEmpty().distinctBy { it.id }
                if (items.size < 3) return@mapNotNull null
                val score = providerDiscoveryScore(
                    title = title,
                    items = items,
                    rotationSeed = rotationSeed,
                    interestProfile = interestProfile,
                    recentRows = recentTitles
                )
                Triple(score, title, items)
            }
            .sortedWith(compareByDescending<Triple<Int, String, List<FireContentItem>>> { it.first }.thenBy { it.second })
            .take(maxRows * 2)
            .toList()
            .map { (_, title, items) -> FireRowSection(rowType, title, items.take(60)) }
            .let { rotateRows(it) }
            .distinctBy { it.title.lowercase() }
            .filterNot { looksLikeDuplicateDiscoveryRow(it.title) }
            .take(maxRows)
            .also { rememberDiscoveryTitles(mode, it.map { row -> row.title }) }
    }

    private fun buildAllCategoryRows(
        rowType: FireRowType,
        categories: List<XtreamCategory>,
        byCategoryMap: Map<String, List<FireContentItem>>,
        continueWatching: List<FireContentItem> = emptyList(),
        favorites: List<FireContentItem> = emptyList(),
        watchLater: List<FireContentItem> = emptyList(),
        minItems: Int = 1,
        initialRowSize: Int = 20
    ): List<FireRowSection> {
        if (byCategoryMap.isEmpty() || categories.isEmpty()) return emptyList()
        val blockedCategoryNames = setOf(
            "all", "movies", "movie", "tv", "tv series", "series", "favorites",
            "favorite", "watch later", "continue watching", "recommended"
        )
        // An item in several lists adds each weight, e.g. one continue-watching item and two
        // favorites in a category give 5 + 3 + 3 = 11.
        val categoryAffinity = mutableMapOf<String, Int>().apply {
            continueWatching.forEach {
                val id = it.categoryId.trim()
                if (id.isNotBlank()) this[id] = (this[id] ?: 0) + 5
            }
            favorites.forEach {
                val id = it.categoryId.trim()
                if (id.isNotBlank()) this[id] = (this[id] ?: 0) + 3
            }
            watchLater.forEach {
                val id = it.categoryId.trim()
                if (id.isNotBlank()) this[id] = (this[id] ?: 0) + 2
            }
        }
        return categories.mapIndexedNotNull { idx, category ->
            val categoryId = category.id.trim()
            val title = category.name.trim()
            if (categoryId.isBlank() || title.isBlank()) return@mapIndexedNotNull null
            if (title.lowercase() in blockedCategoryNames) return@mapIndexedNotNull null
            val items = byCategoryMap[categoryId]?.distinctBy { it.id } ?: return@mapIndexedNotNull null
            if (items.size < minItems) return@mapIndexedNotNull null
            // This is a string sort, so "9" ranks ahead of "10".
            val sorted = items.sortedByDescending { it.id }
            val affinity = categoryAffinity[categoryId] ?: 0
            Triple(affinity, idx, FireRowSection(rowType, title, sorted.take(initialRowSize), categoryId))
        }
            .sortedWith(compareByDescending<Triple<Int, Int, FireRowSection>> { it.first }.thenBy { it.second })
            .map { it.third }
            .distinctBy { it.title.lowercase() }
    }

    private fun buildSuggestedRows(
        mode: FireBrowseMode,
        byCategoryMap: Map<String, List<FireContentItem>>,
        categories: List<XtreamCategory>,
        interestProfile: InterestProfile,
        maxRows: Int
    ): List<FireRowSection> {
        if (byCategoryMap.isEmpty() || categories.isEmpty() || maxRows <= 0) return emptyList()
        val blockedNames = setOf(
            "favorites", "watch later", "continue watching", "recommended",
            "movies", "movie", "tv", "series", "all"
        )
        return categories
            .asSequence()
            .mapNotNull { category ->
                val categoryId = category.id.trim()
                val title = category.name.trim()
                if (categoryId.isBlank() || title.isBlank()) return@mapNotNull null
                if (title.lowercase() in blockedNames) return@mapNotNull null
                val items = byCategoryMap[categoryId].orEmpty().distinctBy { it.id }
                if (items.size < 6) return@mapNotNull null
                val categoryScore = interestProfile.categoryWeights[categoryId] ?: 0
                // Suggested rows appear only for categories with a positive interest weight.
                if (categoryScore <= 0) return@mapNotNull null
                val ranked = rankDiscoveryItems(items, interestProfile, if (mode == FireBrowseMode.MOVIES) FireContentType.MOVIE else FireContentType.SERIES)
                if (ranked.isEmpty()) return@mapNotNull null
                Triple(categoryScore, title, ranked)
            }
            .sortedWith(compareByDescending<Triple<Int, String, List<FireContentItem>>> { it.first }.thenBy { it.second })
            .take(maxRows)
            .toList()
            .map { (_, title, items) ->
                FireRowSection(
                    if (mode == FireBrowseMode.MOVIES) FireRowType.MOVIE_GENRES else FireRowType.TV_GENRES,
                    "Because You Like $title",
                    items.take(20)
                )
            }
            .let { rotateRows(it) }
    }

    // Seed changes every six hours and with the day of the year.
    private fun discoveryRotationSeed(): Int {
        // Whole six-hour periods since the epoch; the Int conversion is safe because the count
        // stays far below Int.MAX_VALUE.
        val dayStamp = (System.currentTimeMillis() / (6L * 60L * 60L * 1000L)).toInt()
        return LocalDate.now().dayOfYear xor dayStamp
    }

    private fun providerDiscoveryScore(
        title: String,
        items: List<FireContentItem>,
        rotationSeed: Int,
        interestProfile: InterestProfile,
        recentRows: Set<String>
    ): Int {
        val normalized = title.lowercase()
        // The base score is the unique item count capped at 60, matching the 60-item limit on a
        // discovery row.
        var score = items.size.coerceAtMost(60)
        if ("hallmark" in normalized) score += 35
        if ("christmas" in normalized) score += 20
        if ("western" in normalized) score += 16
        if ("romance" in normalized) score += 14
        if ("crime" in normalized) score += 14
        if ("lifetime" in normalized) score += 12
        if ("family" in normalized) score += 12
        if ("documentary" in normalized) score += 10
        if ("classic" in normalized) score += 10
        if ("sci-fi" in normalized || "scifi" in normalized) score += 10
        val categoryId = items.firstOrNull()?.categoryId?.trim()
        val categoryWeight = categoryId?.let { interestProfile.categoryWeights[it] } ?: 0
        // The category weight adds 5 per point and stops counting at 12, so interest alone adds at
        // most 60.
        score += min(60, categoryWeight * 5)
        // Four or more favorite items give the full 20; watch-later items below cap at four items
        // as well.
        score += min(20, items.count { it.id in interestProfile.favoriteIds } * 5)
        score += min(16, items.count { it.id in interestProfile.watchLaterIds } * 4)
        if (normalized in recentRows) score -= 28
        // The mask with 31 keeps the jitter in 0..31, even when abs returns a negative value for
        // Int.MIN_VALUE, so rotation can reorder close scores but never outweighs a strong keyword
        // or interest boost.
        score += abs(normalized.hashCode() xor rotationSeed) and 31
        return score
    }

    private fun looksLikeDuplicateDiscoveryRow(title: String): Boolean {
        val normalized = title.lowercase()
        // The match is exact after lowercasing, so titles such as "Action Thriller" still pass.
        return normalized == "drama" ||
            normalized == "comedy" ||
            normalized == "action" ||
            normalized == "tv series" ||
            normalized == "movies"
    }

}
