/*
 * Holds ready-to-show text for a title's detail header; tagline and content rating default to
 * empty strings.
 */
package com.obrivio.tv.ui.fire

data class FireDisplayMetadata(
    val title: String,
    val overview: String,
    val overviewSource: String,
    val year: String,
    val rating: String,
    val runtimeOrSeasons: String,
    val logoUrl: String?,
    val tagline: String = "",
    val contentRating: String = "",
)
