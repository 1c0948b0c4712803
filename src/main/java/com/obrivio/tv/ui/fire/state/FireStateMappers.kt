/*
 * Converts a Fire content item into the domain ProviderItem that the repositories consume. Series
 * and live both map to TV, and the display fields are carried in a string-keyed providerMetadata
 * map.
 */
package com.obrivio.tv.ui.fire.state

import com.obrivio.tv.domain.media.MediaType
import com.obrivio.tv.domain.media.ProviderItem
import com.obrivio.tv.ui.fire.FireContentItem
import com.obrivio.tv.ui.fire.FireContentType

fun FireContentItem.toProviderItem(): ProviderItem {
    // Used as an expression with no else branch, so a new FireContentType value fails compilation
    // here until it is mapped.
    val mediaType = when (type) {
        FireContentType.MOVIE -> MediaType.MOVIE
        FireContentType.SERIES -> MediaType.TV
        FireContentType.LIVE -> MediaType.TV
    }
    return ProviderItem(
        id = id,
        title = title,
        type = mediaType,
        providerMetadata = buildMap {
            // Keys are looked up as plain strings elsewhere; for example, the view model reads
            // "backdropUrl" for the hero image, so renaming a key breaks those lookups silently.
            put("categoryId", categoryId)
            put("imageUrl", imageUrl)
            put("backdropUrl", backdropUrl)
            put("overview", overview)
            put("year", year)
            put("rating", rating)
            put("runtimeOrSeasons", runtimeOrSeasons)
            put("playableUrl", playableUrl)
            put("tmdbId", tmdbId)
        }
    )
}
