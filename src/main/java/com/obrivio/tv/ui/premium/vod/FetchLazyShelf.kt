/*
 * Consolidates up to 180 category items for display and keeps the first 60. Any failure gives an
 * empty list.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem

internal fun PremiumVodView.fetchLazyShelf(
    db: VodDatabase,
    pid: String,
    m: String,
    catId: String,
): List<VodItem> =
    runCatching { consolidateForDisplay(db.items(pid, m, catId, 180)).take(60) }
        .getOrDefault(emptyList())
