/*
 * Runs one delayed search of the VOD library. After a short pause it trims the query and filters a
 * snapshot of items, plus secondary matches, off the main thread. It then shows the results or an
 * empty state and, if a flag is set, moves focus to the first grid cell.
 */
package com.obrivio.tv.ui

import android.view.View
import com.obrivio.tv.data.VodItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun VodLibraryActivity.runScheduledSearch(q: String, scope: CoroutineScope) {
    // The pause is a suspension point, so a cancelled coroutine stops here before any filtering.
    delay(120)
    val query = q.trim()
    searchQuery = query
    // A blank or whitespace-only query ends the search and shows the selected category instead.
    if (query.isBlank()) {
        renderForSelectedCategory()
        return
    }

    // Series mode reads the repository snapshot on the IO dispatcher, while other modes filter a
    // copy of the current items.
    val snapshot: List<VodItem> =
        if (mode == "series") {
            withContext(Dispatchers.IO) { VodLibraryRepo.snapshot(this@runScheduledSearch) }
        } else {
            items.toList()
        }

    val primary = withContext(Dispatchers.Default) {
        VodLibraryFilter.primaryFiltered(snapshot, query)
    }
    val secondary = withContext(Dispatchers.IO) {
        VodLibraryFilter.secondaryMatches(this@runScheduledSearch, query)
    }
    // Primary matches are listed ahead of secondary ones.
    val matches = primary + secondary
    // Views are left untouched once the scope is inactive, so a superseded search cannot overwrite
    // newer results.
    if (!scope.isActive) return
    binding.emptyState.visibility = if (matches.isNotEmpty()) View.GONE else View.VISIBLE
    if (matches.isEmpty()) {
        binding.emptyTitle.text = "Nothing here"
        binding.emptySubtitle.text = "No matches for \"$query\"."
        itemAdapter.submitList(emptyList())
        updateSelectedPill()
    } else {
        // The callback runs after the list is applied, so currentList already holds the matches.
        itemAdapter.submitList(matches) {
            updateSelectedPill()
            val first = itemAdapter.currentList.getOrNull(0)
            if (first != null) {
                updateBackdrop(first.coverUrl)
                selectedItemId = first.id
                lastGridPos = 0
            }

            if (focusGridAfterSearch) {
                // The flag is cleared first, so only one search moves focus.
                focusGridAfterSearch = false
                lastFocusBucket = VodLibraryActivity.FocusBucket.GRID
                writeLastFocusBucket(lastFocusBucket)
                setGridFocusEnabled(true)
                focusGridPos(0)
            }
        }
    }
}
