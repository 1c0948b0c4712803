/*
 * Filters and orders index entries for a query in the same way as the browse ranking, but keeps
 * only the first 20 results.
 */
package com.obrivio.tv.ui.fire

internal fun rankSearchResults(
    query: String,
    index: List<SearchIndexEntry>,
    queryTokens: List<String>,
): List<FireContentItem> {
    val compactQuery = query.replace(Regex("[^a-z0-9 ]"), " ").replace(Regex("\\s+"), " ").trim()
    return index
        .mapNotNull { entry ->
            val fullTokenMatch = queryTokens.isNotEmpty() && queryTokens.all { token ->
                entry.compactTitle.contains(token) || entry.overview.contains(token) || entry.year.contains(token)
            }
            val partialTokenMatch = queryTokens.any { token ->
                entry.compactTitle.contains(token) || entry.rawTitle.contains(token) || entry.overview.contains(token) || entry.year.contains(token)
            }
            val score = when {
                entry.rawTitle.startsWith(query) -> 0
                entry.compactTitle.startsWith(compactQuery) -> 1
                // A raw-title substring ties with a compact-title prefix.
                entry.rawTitle.contains(query) -> 1
                entry.compactTitle.contains(compactQuery) -> 2
                fullTokenMatch -> 3
                partialTokenMatch -> 4
                else -> return@mapNotNull null
            }
            entry.item to score
        }
        .sortedWith(compareBy<Pair<FireContentItem, Int>> { it.second }.thenBy { it.first.title })
        .map { it.first }
        .take(20)
}
