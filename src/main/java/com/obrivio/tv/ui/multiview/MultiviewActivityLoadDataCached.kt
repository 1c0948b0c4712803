/*
 * Returns whatever guide cache entry the given store yields, possibly null.
 */
package com.obrivio.tv.ui.multiview

import com.obrivio.tv.data.GuideCacheEntry
import com.obrivio.tv.data.GuideCacheStore

internal fun loadCached(store: GuideCacheStore): GuideCacheEntry? = store.get()
