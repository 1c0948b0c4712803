/*
 * Merges an optional enriched model with a base content item into display metadata, preferring
 * enriched values field by field. Titles and overviews first get cut at the earliest separator
 * marker and then pass through regex scrubbing. A value that ends up blank falls through to the
 * next source.
 */
package com.obrivio.tv.ui.fire

object FireMetadataResolver {
    fun resolve(
        base: FireContentItem,
        enriched: FireHeroModel?
    ): FireDisplayMetadata {
        // The enriched title is used only if something is left after cleaning; otherwise the
        // cleaned base title is used, then a fixed name.
        val baseTitle = cleanProviderTitle(enriched?.item?.title ?: "").ifBlank {
            cleanProviderTitle(base.title).ifBlank { "HudsonTV" }
        }
        val overviewCandidate = enriched?.item?.overview?.trim().orEmpty()
        val fallbackOverview = base.overview
        val cleanedOverview = cleanOverview(overviewCandidate)
        val cleanedFallbackOverview = cleanOverview(fallbackOverview)
        // The second element tags the source as tmdb, provider or placeholder.
        val overviewSource = when {
            cleanedOverview.isNotBlank() -> cleanedOverview to "tmdb"
            cleanedFallbackOverview.isNotBlank() -> cleanedFallbackOverview to "provider"
            else -> "No description available" to "placeholder"
        }
        return FireDisplayMetadata(
            title = baseTitle,
            overview = overviewSource.first,
            overviewSource = overviewSource.second,
            year = firstNonBlank(enriched?.item?.year, base.year),
            rating = firstNonBlank(enriched?.item?.rating, base.rating),
            runtimeOrSeasons = firstNonBlank(enriched?.item?.runtimeOrSeasons, base.runtimeOrSeasons),
            logoUrl = enriched?.tmdbLogoUrl?.trim().orEmpty().ifBlank {
                // If all three logo sources are blank, the result is null rather than an empty
                // string.
                enriched?.item?.logoUrl?.trim().orEmpty()
            }.ifBlank { base.logoUrl.trim() }.ifBlank { null },
            tagline = firstNonBlank(enriched?.item?.tagline, base.tagline),
            contentRating = firstNonBlank(enriched?.item?.contentRating, base.contentRating)
        )
    }

    private fun firstNonBlank(vararg values: String?): String {
        // Returns the first non-blank value, trimmed, or an empty string; the order of the
        // arguments sets the priority.
        return values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
    }

    private fun cleanProviderTitle(raw: String): String {
        val input = raw.trim()
        if (input.isBlank()) return ""

        // Example: "12. EN: Movie Name (2019)" loses "12. " here, then the prefix pass drops "EN:
        // " and the year pass leaves "Movie Name".
        val markerCut = truncateAtMarker(input.replace(Regex("^\\d{1,4}\\.\\s+"), ""))
        return markerCut
            .replace(
                Regex(
                    "^(?:(?:EN|ENG|ESP|ES|LAT|SUB|DUB|P\\+|P-|P|AMZN|NF|DSNP|HBO|MAX|HULU|APPLE|ATVP|TV|MOV|MULTI|VOST|VOSE|HD|SD|FHD|UHD|4K)(?![A-Za-z0-9])\\s*[-–—:+|/]*\\s*)+",
                    RegexOption.IGNORE_CASE
                ),
                ""
            )
            .replace(Regex("^\\[[^\\]]+\\]\\s*"), "")
            .replace(Regex("^\\([^\\)]+\\)\\s*"), "")
            .replace(Regex("(?i)\\b(iptv|provider|source|stream)\\b\\s*[:\\-]?\\s*"), "")
            .replace(Regex("\\s*\\((19|20)\\d{2}\\)"), "")
            .replace(Regex("\\s+(19|20)\\d{2}\\s*$"), "")
            .replace(Regex("\\s*\\([A-Z]{2,3}\\)\\s*"), "")
            .replace(
                Regex("(?i)\\b(id|tmdb|imdb|cat(?:egory)?)(?![a-z])(?:\\s*[:#]\\s*|\\s*(?=[a-z_\\-]*\\d))[a-z0-9_\\-]+\\b"),
                ""
            )
            .replace(
                Regex("(?i)\\b(4k|uhd|hdr|hevc|x265|x264|h\\.264|h\\.265|1080p|720p|web[- ]?dl|blu[- ]?ray|aac|ac3|dts)\\b"),
                ""
            )
            .replace(Regex("\\s{2,}"), " ")
            .trim()
    }

    private fun cleanOverview(raw: String): String {
        if (raw.isBlank()) return ""

        // Only the text before the first marker survives, so "A quiet town - 1080p" keeps just "A
        // quiet town".
        val markerCut = truncateAtMarker(raw.trim())
        val cleaned = markerCut
            .replace(Regex("https?://\\S+"), "")
            .replace(
                Regex("(?i)\\b(xtream|provider|source|playlist|m3u8|stream)\\b\\s*[:\\-]?\\s*\\S*"),
                ""
            )
            .replace(
                Regex("(?i)\\b(id|tmdb|imdb|cat(?:egory)?)(?![a-z])(?:\\s*[:#]\\s*|\\s*(?=[a-z_\\-]*\\d))[a-z0-9_\\-]+\\b"),
                ""
            )
            .replace(
                Regex("(?i)\\b(codec|quality|resolution|bitrate|audio|video)\\b\\s*[:\\-]?\\s*\\S*"),
                ""
            )
            .replace(
                Regex("(?i)\\b(media\\s*type|endpoint|matchsource|selectedvideoid|trailerst|videoscount|overviewlen)\\s*=\\s*\\S+"),
                ""
            )
            .replace(
                Regex("(?i)\\b(4k|uhd|hdr|hevc|x265|x264|h\\.264|h\\.265|1080p|720p|web[- ]?dl|blu[- ]?ray|aac|ac3|dts)\\b"),
                ""
            )
            .replace(Regex("\\[[^\\]]*\\]"), " ")
            .replace(Regex("\\{[^\\}]*\\}"), " ")
            .replace(Regex("[\\r\\n\\t]+"), " ")
            .replace(Regex("\\s{2,}"), " ")
            .trim()

        // Leftovers that are too short count as blank, so resolve moves on to the next source:
        // "Season 1" is 8 characters and is rejected.
        if (cleaned.length < 10) return ""
        if (cleaned.count { it.isLetter() } < 6) return ""
        return cleaned
    }

    private fun truncateAtMarker(input: String): String {
        val markers = listOf("|", " [", " {", " - ")
        var cutAt = input.length
        markers.forEach { marker ->
            val idx = input.indexOf(marker)
            // The smallest index across all markers wins; a missing marker returns -1 and falls
            // outside the range.
            if (idx in 0 until cutAt) {
                cutAt = idx
            }
        }
        return input.substring(0, cutAt).trim()
    }
}
