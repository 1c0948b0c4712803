/*
 * Rebuilds a custom rail's shelf from the merged catalog by delegating to buildCustomRailShelf.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.MergedVodCatalog

internal fun PremiumVodView.rebuildCustomRail(
    rail: RailsManifestStore.Custom,
    catalog: MergedVodCatalog.MergedVod,
): PremiumVodView.Shelf? = buildCustomRailShelf(rail, catalog)
