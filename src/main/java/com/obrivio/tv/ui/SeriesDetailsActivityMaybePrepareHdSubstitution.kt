/*
 * When the series name or its cached category name looks 4K, switches the activity to HD-preferred
 * playback, resolves an HD fallback episode URL with arguments 1, 1, and logs the switch.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodUrlResolver
import com.obrivio.tv.ui.remote.InternalLogBuffer

internal fun SeriesDetailsActivity.maybePrepareHdSubstitution(channelName: String) {
    // A failed cache load leaves the category name null instead of aborting.
    val categoryName = runCatching {
        VodCacheStore(this).load("series")?.categories?.firstOrNull { it.id == categoryId }?.name
    }.getOrNull()
    if (!VodUrlResolver.looksFourK(channelName, categoryName)) return

    // Switch to HD-preferred mode and warm the HD fallback lookup; lookup failures are ignored.
    hdPreferred = true

    runCatching {
        VodUrlResolver.resolveHdFallbackSeriesEpisodeUrl(
            this, channelName,
            1, 1, emptySet()
        )
    }
    InternalLogBuffer.log(
        "PLAYBACK", "HD_PREFERRED armed for 4K series '${channelName.take(40)}'"
    )
}
