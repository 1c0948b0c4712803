/*
 * Returns store.get() unchanged, with no emptiness check, so the result may be null.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.GuideCacheEntry
import com.obrivio.tv.data.GuideCacheStore

internal fun loadLastKnownGuide(store: GuideCacheStore): GuideCacheEntry? {
    return store.get()
}
