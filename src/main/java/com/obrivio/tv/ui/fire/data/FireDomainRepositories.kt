/*
 * Converts a Fire UI content item into the domain ProviderItem, flattening its display and
 * playback fields into a string-keyed metadata map so domain code, such as the enrichment lookup
 * of "tmdbId", can read them.
 */
package com.obrivio.tv.ui.fire.data

import com.obrivio.tv.domain.media.MediaType
import com.obrivio.tv.domain.media.ProviderItem
import com.obrivio.tv.ui.fire.FireContentItem
import com.obrivio.tv.ui.fire.FireContentType

internal fun FireContentItem.toProviderItem(): ProviderItem {
    // Series and live channels both become TV, so the domain type no longer tells them apart.
    val domainType = when (type) {
        FireContentType.MOVIE -> MediaType.MOVIE
        FireContentType.SERIES -> MediaType.TV
        FireContentType.LIVE -> MediaType.TV
    }
    return ProviderItem(
        id = id,
        title = title,
        type = domainType,
        providerMetadata = mapOf(
            "categoryId" to categoryId,
            "imageUrl" to imageUrl,
            "backdropUrl" to backdropUrl,
            "overview" to overview,
            "year" to year,
            "rating" to rating,
            "runtimeOrSeasons" to runtimeOrSeasons,
            "playableUrl" to playableUrl,
            "tmdbId" to tmdbId,
        ),
    )
}
