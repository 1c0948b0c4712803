/*
 * Builds curated shelves from a merged catalog, logging any exception instead of throwing it.
 */
package com.obrivio.tv.ui.premium.vod

import android.util.Log
import com.obrivio.tv.data.MergedVodCatalog

internal suspend fun freshShelves(view: PremiumVodView, vod: MergedVodCatalog.MergedVod): List<PremiumVodView.Shelf> =
    runCatching { view.curatedShelves(vod) }.getOrElse {
        Log.e("TrendTop10", "curatedShelves threw", it)
        emptyList<PremiumVodView.Shelf>()
    }
