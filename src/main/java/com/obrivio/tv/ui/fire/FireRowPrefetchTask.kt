/*
 * Suspend task that fetches the next page for a row section; an empty page marks the row
 * exhausted, otherwise the page is appended to the adapter and merged into the fragment's rows.
 */
package com.obrivio.tv.ui.fire

internal class FireRowPrefetchTask(
  private val section: FireRowSection,
  private val fragment: FireHomeFragment
) : suspend () -> Unit {

  override suspend fun invoke() {
    // For an empty row lastIndex is -1, so the index is clamped to 0.
    val current = fragment.providerRepo.prefetchNextPage(section, section.items.lastIndex.coerceAtLeast(0))
    val key = "${section.type.name}:${section.title}"

    if (current.isEmpty()) {
      fragment.rowExhausted.add(key)
      fragment.rowsAdapter.updateContinuationState(section.type, section.title)
      return
    }

    fragment.rowsAdapter.append(section.type, section.title, current)
    // Merge the new page into the matching row, dropping duplicates and capping the row at 240 items.
    fragment.currentRows = fragment.currentRows.map { row ->
      if (row.type != section.type || row.title != section.title) row
      else row.copy(
        items = (row.items + current)
          .distinctBy { "${it.type}:${it.id}" }
          .take(240)
      )
    }

    // A non-empty page clears the row's key from both sets before the adapter's continuation state
    // is refreshed.
    fragment.rowExhausted.remove(key)
    fragment.rowPrefetched.remove(key)
    fragment.rowsAdapter.updateContinuationState(section.type, section.title)
  }
}
