/*
 * One attract-mode entry; both producers in AttractDataSource set type to "movie" or "series".
 */
package com.obrivio.tv.ui.attract

data class AttractItem(
    val id: String,
    val type: String, // "movie" | "series"
    val title: String,
    val posterUrl: String?,
    val overview: String?,
    val year: String?,
    val isInLibrary: Boolean
)
