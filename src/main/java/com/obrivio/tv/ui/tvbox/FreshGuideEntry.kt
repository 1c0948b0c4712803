/*
 * Refreshes the guide cache from the merged live catalog and returns what the cache then holds, or
 * null if any step throws.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.GuideCacheEntry
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.LiveAlternateUrls
import com.obrivio.tv.data.MergedLiveCatalog

internal suspend fun TvBoxGuideFragment.loadFreshGuideEntry(store: GuideCacheStore): GuideCacheEntry? =
    try {
        val catalog = MergedLiveCatalog.load(requireContext())
        LiveAlternateUrls.publish(catalog)
        val cats = catalog.categories.ifEmpty { store.get()?.categories ?: emptyList() }
        // With no channels nothing is stored, so the older cached entry is returned.
        if (catalog.channels.isNotEmpty()) store.put(cats, catalog.channels)
        store.get()
    } catch (_: Throwable) {
        null
    }
