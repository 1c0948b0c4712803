/*
 * Value holder where kind, id and title are required and the other nine text fields default to
 * empty strings, so callers can omit them.
 */
package com.obrivio.tv.ui

data class TvSearchEntry(
    val kind: TvSearchKind,
    val id: String,
    val title: String,
    val cleanedTitle: String = "",
    val overview: String = "",
    val year: String = "",
    val tmdbId: String = "",
    val categoryId: String = "",
    val categoryTitle: String = "",
    val imageUrl: String = "",
    val streamType: String = "",
    val containerExtension: String = "",
)
