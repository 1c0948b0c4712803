/*
 * Turns each catalog item into a search entry holding its lowercased title, title and overview
 * stripped of punctuation, and year; "Spider-Man: Home!" gives the words "spider man home".
 */
package com.obrivio.tv.ui.fire

internal fun buildSearchIndex(catalog: List<FireContentItem>): List<SearchIndexEntry> {
    return catalog.map { item ->
        val title = item.title.trim().lowercase()
        val titleWords = title.replace(Regex("[^a-z0-9 ]"), " ").replace(Regex("\\s+"), " ").trim()
        val overviewWords = item.overview.lowercase().replace(Regex("[^a-z0-9 ]"), " ").replace(Regex("\\s+"), " ").trim()
        val year = item.year.lowercase()
        SearchIndexEntry(item, title, titleWords, overviewWords, year)
    }
}
