/*
 * Returns store.get()'s entry only when both its channels and its categories are non-empty;
 * otherwise returns null.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.GuideCacheEntry
import com.obrivio.tv.data.GuideCacheStore

internal fun loadCachedGuide(store: GuideCacheStore): GuideCacheEntry? {
    val cached = store.get()
    return if (cached != null && cached.channels.isNotEmpty() && cached.categories.isNotEmpty()) {
        cached
    } else {
        null
    }
}
