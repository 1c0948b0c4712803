/*
 * Reads the stored guide cache entry through a new GuideCacheStore, or returns null.
 */
package com.obrivio.tv.guide

import android.content.Context
import com.obrivio.tv.data.GuideCacheEntry
import com.obrivio.tv.data.GuideCacheStore

fun loadCachedGuide(context: Context): GuideCacheEntry? {
    return GuideCacheStore(context).get()
}
