/*
 * Picks which image URL to show for a content item in a given layout slot. It first sorts the
 * item's four URL fields into TMDB and provider candidates by whether a URL contains the TMDB
 * image host. It then walks a priority list for the slot and wraps the winner in a FireImageChoice
 * with a source tag, a FIT or CROP scale and a cache key. With no candidate it returns an empty
 * URL tagged NONE.
 */
package com.obrivio.tv.ui.fire

object FireImagePolicy {
    fun choose(item: FireContentItem, slot: FireImageSlot): FireImageChoice {
        // The fields are searched in a different order for each group. TMDB checks the main fields
        // first and provider checks the source fields first, so a TMDB backdropUrl beats a TMDB
        // sourceBackdropUrl.
        val tmdbBackdrop = listOf(item.backdropUrl, item.sourceBackdropUrl)
            .firstNonBlank { it.contains("image.tmdb.org") }
        val tmdbPoster = listOf(item.imageUrl, item.sourceImageUrl)
            .firstNonBlank { it.contains("image.tmdb.org") }
        val providerBackdrop = listOf(item.sourceBackdropUrl, item.backdropUrl)
            .firstNonBlank { !it.contains("image.tmdb.org") }
        val providerPoster = listOf(item.sourceImageUrl, item.imageUrl)
            .firstNonBlank { !it.contains("image.tmdb.org") }

        return when (slot) {
            FireImageSlot.HERO_RIGHT_16X9 -> when {
                tmdbBackdrop != null -> tmdbBackdrop.toTmdbBackdrop("w1280")
                // The hero prefers any backdrop, even a provider one, over a TMDB poster, while
                // tiles below prefer any TMDB image first.
                providerBackdrop != null -> providerBackdrop.toProvider(scale = "FIT")
                tmdbPoster != null -> tmdbPoster.toTmdbPosterFit("w780")
                providerPoster != null -> providerPoster.toProvider(scale = "FIT")
                else -> none()
            }
            FireImageSlot.TILE_16X9 -> when {
                tmdbBackdrop != null -> tmdbBackdrop.toTmdbBackdrop("w780")
                tmdbPoster != null -> tmdbPoster.toTmdbPosterFit("w780")
                providerBackdrop != null -> providerBackdrop.toProvider(scale = "FIT")
                providerPoster != null -> providerPoster.toProvider(scale = "FIT")
                else -> none()
            }
            FireImageSlot.POSTER_ONLY_9X16 -> when {
                // Posters are cropped to fill the tall slot, unlike the fit used elsewhere.
                tmdbPoster != null -> FireImageChoice(
                    url = tmdbPoster,
                    source = FireImageSource.TMDB_POSTER_FIT,
                    scale = "CROP",
                    cacheKey = "tmdb:poster:${tmdbPoster.hashCode()}:w780"
                )
                providerPoster != null -> providerPoster.toProvider(scale = "CROP")
                else -> none(scale = "CROP")
            }
        }
    }

    /**
     * The size goes only into the cache key; the URL is returned as given.
     */
    private fun String.toTmdbBackdrop(size: String): FireImageChoice = FireImageChoice(
        url = this,
        source = FireImageSource.TMDB_BACKDROP,
        scale = "FIT",
        cacheKey = "tmdb:backdrop:${hashCode()}:$size"
    )

    private fun String.toTmdbPosterFit(size: String): FireImageChoice = FireImageChoice(
        url = this,
        source = FireImageSource.TMDB_POSTER_FIT,
        scale = "FIT",
        cacheKey = "tmdb:poster:${hashCode()}:$size"
    )

    private fun String.toProvider(scale: String = "FIT"): FireImageChoice = FireImageChoice(
        url = this,
        source = FireImageSource.PROVIDER,
        scale = scale,
        cacheKey = "provider:${hashCode()}"
    )

    private fun none(scale: String = "FIT"): FireImageChoice = FireImageChoice("", FireImageSource.NONE, scale, "none")

    /** First trimmed, non-blank URL that also satisfies [predicate], or null. */
    private fun List<String>.firstNonBlank(predicate: (String) -> Boolean): String? =
        map { it.trim() }.firstOrNull { it.isNotBlank() && predicate(it) }
}
