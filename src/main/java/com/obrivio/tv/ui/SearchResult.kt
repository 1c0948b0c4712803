/*
 * Plain value for one search hit; stream, cover and container fields default to empty strings.
 */
package com.obrivio.tv.ui

data class SearchResult(
    val id: String,
    val title: String,
    val subtitle: String,
    val type: SearchResultType,
    val streamUrl: String = "",
    val coverUrl: String = "",
    val containerExtension: String = ""
)
