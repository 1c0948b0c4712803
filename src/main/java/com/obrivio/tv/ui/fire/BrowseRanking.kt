/*
 * Scores each index entry by how closely its title matches the query, falling back to query tokens
 * found in the compact title, overview or year, and returns at most 40 items ordered by score and
 * then by title.
 */
package com.obrivio.tv.ui.fire

internal fun rankBrowseResults(
    query: String,
    index: List<SearchIndexEntry>,
    queryTokens: List<String>,
): List<FireContentItem> {
    // Replaces everything except lowercase letters, digits and spaces, then collapses whitespace,
    // so "spider-man: 2" becomes "spider man 2"; uppercase letters are also replaced.
    val compactQuery = query.replace(Regex("[^a-z0-9 ]"), " ").replace(Regex("\\s+"), " ").trim()
    return index
        .mapNotNull { entry ->
            val fullTokenMatch = queryTokens.isNotEmpty() && queryTokens.all { entry.compactTitle.contains(it) || entry.overview.contains(it) || entry.year.contains(it) }
            val partialTokenMatch = queryTokens.any { entry.compactTitle.contains(it) || entry.rawTitle.contains(it) || entry.overview.contains(it) || entry.year.contains(it) }
            // A lower score ranks earlier, and entries matching no case are dropped.
            val score = when {
                entry.rawTitle.startsWith(query) -> 0
                entry.compactTitle.startsWith(compactQuery) -> 1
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
        .take(40)
}
