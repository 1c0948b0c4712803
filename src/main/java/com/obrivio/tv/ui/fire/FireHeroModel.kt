/*
 * Holds a content item plus an optional trailer key and logo URL, with the other fields defaulting
 * to "NONE", empty strings or zero.
 */
package com.obrivio.tv.ui.fire

data class FireHeroModel(
    val item: FireContentItem,
    val trailerYoutubeKey: String? = null,
    val tmdbLogoUrl: String? = null,
    val matchSource: String = "NONE",
    val detailsEndpointUsed: String = "",
    val videosEndpointUsed: String = "",
    val videosCount: Int = 0
)
