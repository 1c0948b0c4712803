/*
 * Holds one content item with its raw title, compact title, overview and year strings.
 */
package com.obrivio.tv.ui.fire

internal data class SearchIndexEntry(
    val item: FireContentItem,
    val rawTitle: String,
    val compactTitle: String,
    val overview: String,
    val year: String,
)
