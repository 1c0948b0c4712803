/*
 * Passes the merged catalog straight to the view's shelf builder.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.MergedVodCatalog

internal suspend fun buildShelves(view: PremiumVodView, merged: MergedVodCatalog.MergedVod): List<PremiumVodView.Shelf> = view.buildShelves(merged)
