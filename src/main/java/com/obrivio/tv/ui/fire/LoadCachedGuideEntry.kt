package com.obrivio.tv.ui.fire

import com.obrivio.tv.data.GuideCacheEntry

/**
 * Returns whatever the guide cache store currently holds.
 */
private suspend fun FireLiveFragment.loadCachedGuideEntry(): GuideCacheEntry {
        return guideCacheStore.get()
    }
