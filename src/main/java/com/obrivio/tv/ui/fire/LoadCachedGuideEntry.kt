/*
 * Suspends on the fragment's guide cache store and returns its entry, which may be null.
 */
package com.obrivio.tv.ui.fire

import com.obrivio.tv.data.GuideCacheEntry

internal suspend fun FireLiveFragment.loadCachedGuideEntry(): GuideCacheEntry? {
        return guideCacheStore.get()
    }
