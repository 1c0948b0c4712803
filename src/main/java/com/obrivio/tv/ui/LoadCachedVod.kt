/*
 * Loads the VOD cache entry for the activity's current mode, or null.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.VodCacheStore

internal fun loadCachedVod(activity: VodLibraryActivity): VodCacheStore.CachedVod? =
    activity.cacheStore.load(activity.mode)
