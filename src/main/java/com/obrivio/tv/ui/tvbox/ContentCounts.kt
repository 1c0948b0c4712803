/*
 * Counts cached live channels, movies and series, returning any thrown error as a failed result.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.VodCacheStore

internal fun AccountInfoActivity.loadContentCounts(): Result<Triple<Int?, Int?, Int?>> {
    return try {
        // Null, not zero, when the guide cache has no entry or no channel list.
        val liveCount = GuideCacheStore(applicationContext).get()?.channels?.size
        val vodCache = VodCacheStore(applicationContext)
        Result.success(
            Triple(
                liveCount,
                vodCache.totalCount("movies"),
                vodCache.totalCount("series"),
            )
        )
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
