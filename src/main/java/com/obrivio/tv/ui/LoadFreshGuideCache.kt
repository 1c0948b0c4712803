/*
 * Passes GUIDE_CACHE_TTL_MS to guideCacheStore.getIfFresh and returns its nullable entry.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.GuideCacheEntry

internal suspend fun LiveTvActivity.loadFreshGuideCache(): GuideCacheEntry? = guideCacheStore.getIfFresh(GUIDE_CACHE_TTL_MS)
