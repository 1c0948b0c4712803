/*
 * Applies the same emptiness check as loadCachedGuide, but reads the entry through getIfFresh with
 * an 86,400,000 ms limit instead.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.GuideCacheEntry
import com.obrivio.tv.data.GuideCacheStore

internal fun loadFreshCachedGuide(store: GuideCacheStore): GuideCacheEntry? {
    // 24 小时
    val cached = store.getIfFresh(86_400_000L)
    return if (cached != null && cached.channels.isNotEmpty() && cached.categories.isNotEmpty()) {
        cached
    } else {
        null
    }
}
