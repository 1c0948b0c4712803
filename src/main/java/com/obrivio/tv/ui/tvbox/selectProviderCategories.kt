package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.network.ProviderClient

/** Fetch the active mode's categories for the selected provider; empty on failure. */
internal suspend fun selectProviderCategories(
    isMovies: Boolean,
    client: ProviderClient
): List<XtreamCategory> {
    // Any exception becomes an empty list, which callers treat as a failed load.
    return runCatching {
        if (isMovies) client.fetchVodCategories() else client.fetchSeriesCategories()
    }.getOrDefault(emptyList())
}
