/*
 * Reads up to 120 category items, keeps those passing keepItem and returns at most 60. Any failure
 * gives an empty list.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem

internal fun PremiumVodView.fetchWindowAhead(
    db: VodDatabase,
    pid: String,
    m: String,
    catId: String,
): List<VodItem> =
    runCatching {
        db
            .items(pid, m, catId, 120)
            .filter { keepItem(it) }
            .take(60)
    }.getOrDefault(emptyList())
