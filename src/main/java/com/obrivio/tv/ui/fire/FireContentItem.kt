package com.obrivio.tv.ui.fire

/**
 * The generated equals compares every field, including the contents of genres. Only id, title and
 * type have to be given. All other fields have defaults.
 */
data class FireContentItem(
    val id: String,
    val title: String,
    val sourceTitle: String = "",
    val type: FireContentType,
    val categoryId: String = "",
    val imageUrl: String = "",
    /** Original provider poster, kept alongside [imageUrl]. */
    val sourceImageUrl: String = "",
    val backdropUrl: String = "",
    /** Original provider backdrop/cover — see [sourceImageUrl]. */
    val sourceBackdropUrl: String = "",
    val logoUrl: String = "",
    val overview: String = "",
    /** Original provider plot — see [sourceImageUrl]. */
    val sourceOverview: String = "",
    val year: String = "",
    val rating: String = "",
    val runtimeOrSeasons: String = "",
    val playableUrl: String = "",
    val tmdbId: String = "",
    val matchConfidence: Double = 0.0,
    val isWatched: Boolean = false,
    // Tagline, content rating (PG-13, etc) and genre list.
    val tagline: String = "",
    val contentRating: String = "",
    val genres: List<String> = emptyList(),
    val sourceModifiedAt: Long = 0L,
)
