package com.obrivio.tv.ui

import com.obrivio.tv.data.VodItem

/** Sets the VOD list from a load result and re-renders. */
private suspend fun VodLibraryActivity.applyLoadedItems(loaded: List<VodItem>) {
    // Assign before rendering so the render sees the new list.
    items = loaded
    renderForSelectedCategory()
}
