/*
 * Fetches a category's items on the IO dispatcher, stores them on the shelf and submits them to
 * the row's card adapter. The first non-empty result also seeds the hero, once.
 */
package com.obrivio.tv.ui.premium.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RowBindTask(
    private val shelf: PremiumVodView.Shelf,
    private val view: PremiumVodView,
    private val row: PremiumVodView.RowVH,
    private val catId: String,
) {
    suspend fun execute() {
        val list = withContext(Dispatchers.IO) { RowFetchTask(view, catId).execute() }
        // An empty or failed fetch leaves the shelf's previous items and the row untouched.
        if (list.isEmpty()) return
        shelf.items = list
        // If the row was recycled to another shelf meanwhile, the new items stay stored but are
        // not submitted.
        if (view.shelves.getOrNull(row.bindingAdapterPosition) !== shelf) return
        row.cardAdapter.submit(
            view.visibleItems(shelf.items),
            shelf.ranked,
            view.isPosterShelf(shelf.title),
            shelf.title == "__mood_rail__",
            shelf.title == "Discover",
        )
        // The first row that loads seeds the hero.
        if (!view.heroSeeded) {
            view.heroSeeded = true
            val first = list.firstOrNull()
            if (first != null) {
                view.updateHero(first)
            }
        }
    }
}
