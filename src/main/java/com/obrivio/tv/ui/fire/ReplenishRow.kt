/*
 * Asks the repository for a row's next page, using the index of its last item, or 0 when the row
 * is empty.
 */
package com.obrivio.tv.ui.fire

private suspend fun FireHomeFragment.replenishRow(
    row: FireRowSection
): List<FireContentItem> {
    val visibleIndex = row.items.lastIndex.coerceAtLeast(0)
    return providerRepo.prefetchNextPage(row, visibleIndex)
}
