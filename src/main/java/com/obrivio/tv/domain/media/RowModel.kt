/*
 * A titled row of provider items, with a source type and optional genre id.
 */
package com.obrivio.tv.domain.media

data class RowModel(
    val rowId: String,
    val title: String,
    val items: List<ProviderItem>,
    val sourceType: String,
    val genreId: Int? = null
)
