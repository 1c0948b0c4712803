/*
 * Reports whether the local database holds a catalog timestamp for this store and mode.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.VodDatabase

internal suspend fun catalogReady(view: PremiumVodView): Boolean =
    runCatching {
        // Series mode maps to "series" and every other mode maps to "movies"; any exception
        // reports not ready.
        val type = if (view.mode == MergedVodCatalog.Mode.SERIES) "series" else "movies"
        VodDatabase.get(view.context).updatedAt(view.vodStorePid, type) > 0L
    }.getOrDefault(false)
