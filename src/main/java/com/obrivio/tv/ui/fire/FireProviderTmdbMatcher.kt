/*
 * Picks the TMDB candidate that best matches a provider title, year and media type. Each candidate
 * gets a weighted confidence, and the highest one is returned. The title part compares normalized
 * strings by exact match, containment, token overlap and shared prefix.
 */
package com.obrivio.tv.ui.fire

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class FireProviderTmdbMatcher {
    fun match(
        providerTitle: String,
        providerYear: Int?,
        isMovie: Boolean,
        candidates: List<FireTmdbCandidate>
    ): FireMatchResult? {
        // With a blank title or no candidates there is nothing to rank, so the result is null
        // rather than a zero-confidence match.
        if (providerTitle.isBlank() || candidates.isEmpty()) return null

        val scored = candidates.map { candidate ->
            val titleScore = normalizedTitleScore(providerTitle, candidate.title)
            // A missing year on either side scores 0.4, between a one-year miss (0.7) and a larger
            // gap (0.0).
            val yearScore = when {
                providerYear != null && candidate.year != null -> {
                    val diff = abs(providerYear - candidate.year)
                    when {
                        diff == 0 -> 1.0
                        diff == 1 -> 0.7
                        else -> 0.0
                    }
                }
                else -> 0.4
            }
            val typeScore = if (candidate.isMovie == isMovie) 1.0 else 0.0
            // Popularity of 1000 or more counts as full credit; 500 gives 0.5.
            val popularityScore = (candidate.popularity / 1000.0).coerceIn(0.0, 1.0)
            // The weights sum to 1.0. An exact title, same year, same type and popularity 500 give
            // 0.55+0.25+0.15+0.025=0.975.
            val confidence =
                titleScore * 0.55 +
                yearScore * 0.25 +
                typeScore * 0.15 +
                popularityScore * 0.05
            candidate to confidence
        }

        // sortedByDescending is stable, so among equal confidences the earliest candidate in the
        // list wins.
        val best = scored.sortedByDescending { it.second }.firstOrNull() ?: return null
        val (candidate, confidence) = best
        return FireMatchResult(
            tmdbId = candidate.tmdbId,
            confidence = confidence
        )
    }

    private fun normalizedTitleScore(left: String, right: String): Double {
        val a = normalize(left)
        val b = normalize(right)
        if (a.isBlank() || b.isBlank()) return 0.0
        if (a == b) return 1.0
        // A title contained in the other, such as a subtitle omitted, scores a fixed 0.85 instead
        // of the token formula.
        if (a.contains(b) || b.contains(a)) return 0.85

        val aTokens = a.split(*charArrayOf()).filter { it.isNotBlank() }.toSet()
        val bTokens = b.split(*charArrayOf()).filter { it.isNotBlank() }.toSet()
        // Token overlap is intersection size over union size. The max with 1.0 avoids dividing by
        // zero when both sets are empty.
        val jaccard = aTokens.intersect(bTokens).size.toDouble() / max(aTokens.union(bTokens).size.toDouble(), 1.0)

        val prefix = commonPrefix(a, b)
        // The shared-prefix length is divided by the longer string's length.
        val prefixScore = prefix.length.toDouble() / max(max(a.length, b.length).toDouble(), 1.0)
        return (jaccard.coerceIn(0.0, 1.0) * 0.8 + prefixScore.coerceIn(0.0, 1.0) * 0.2).coerceIn(0.0, 1.0)
    }

    private fun commonPrefix(a: String, b: String): String {
        val max = min(a.length, b.length)
        var i = 0
        while (i < max && a[i] == b[i]) i++
        return a.substring(0, i)
    }

    private fun normalize(input: String): String {
        return input.lowercase(Locale.ROOT)
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()
    }
}
