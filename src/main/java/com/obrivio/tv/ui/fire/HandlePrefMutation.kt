/*
 * Reacts to preference mutation events by updating the collection rows on screen, then marking
 * collections dirty.
 */
package com.obrivio.tv.ui.fire

import com.obrivio.tv.data.PrefMutationEvent
import com.obrivio.tv.data.PrefMutationKind

internal fun FireHomeFragment.handlePrefMutation(event: PrefMutationEvent) {
    // Events that arrive after the fragment is detached are dropped.
    if (!isAdded) return
    when (event.kind) {
        PrefMutationKind.MOVIE_FAVORITE,
        PrefMutationKind.SERIES_FAVORITE,
        PrefMutationKind.MOVIE_CLASSIC,
        PrefMutationKind.SERIES_CLASSIC,
        PrefMutationKind.MOVIE_WATCH_LATER,
        PrefMutationKind.SERIES_WATCH_LATER -> {
            val allItems = ArrayList<FireContentItem>()
            currentRows.forEach { row -> allItems += row.items }
            // Looks for the changed item in the rows now shown, flattened in row order; the first
            // id match wins.
            val updated = allItems.firstOrNull { it.id == event.id }
            if (updated != null) {
                applyImmediateCollectionMutation(updated)
            } else {
                // Otherwise it searches the session catalog, choosing movies for the three movie
                // kinds and TV for the rest.
                val itemToUpdate = providerRepo.getSessionSearchCatalog(
                    if (event.kind == PrefMutationKind.MOVIE_FAVORITE || event.kind == PrefMutationKind.MOVIE_CLASSIC || event.kind == PrefMutationKind.MOVIE_WATCH_LATER) {
                        FireBrowseMode.MOVIES
                    } else {
                        FireBrowseMode.TV
                    }
                )?.firstOrNull { it.id == event.id }
                if (itemToUpdate != null) {
                    applyImmediateCollectionMutation(itemToUpdate)
                } else {
                    // With no matching item, the rows are reloaded, tagged for example
                    // "mutation_bus_series_favorite".
                    refreshCollectionRows("mutation_bus_${event.kind.name.lowercase()}")
                }
            }
            markCollectionsDirty()
        }
        PrefMutationKind.SERIES_SUBSCRIBED -> {
            refreshCollectionRows("mutation_bus_series_tracked")
            markCollectionsDirty()
        }
        // Channel favorites do not affect these rows.
        PrefMutationKind.CHANNEL_FAVORITE -> Unit
    }
}
