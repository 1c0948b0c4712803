/*
 * Reads cached shelves saved under the view's layout storage key.
 */
package com.obrivio.tv.ui.premium.vod

internal suspend fun readDiskShelves(view: PremiumVodView): List<PremiumVodView.Shelf> =
    PremiumVodView.readLayoutCache(view.context, view.layoutStorageKey)
