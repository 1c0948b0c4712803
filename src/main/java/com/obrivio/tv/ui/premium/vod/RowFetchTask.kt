/*
 * Reads one category for the view's current mode from VodDatabase, filters it with keepItem and
 * keeps at most 60 items. When taste genre weights exist, 180 candidates are ranked first instead
 * of 120 unranked, so filtering and truncation keep the best matches.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem

internal class RowFetchTask(
    private val view: PremiumVodView,
    private val catId: String,
) {
    fun execute(): List<VodItem> {
        val v = view
        return try {
            val db = VodDatabase.get(v.context)
            val type = if (v.mode == MergedVodCatalog.Mode.SERIES) "series" else "movies"
            // Re-rank this shelf only when the user has genre weights.
            if (v.currentTaste().genreWeights.isNotEmpty()) {
                v.rankByTaste(db.items(v.vodStorePid, type, catId, 180))
                    .filter(v::keepItem)
                    .take(60)
            } else {
                db.items(v.vodStorePid, type, catId, 120).filter(v::keepItem).take(60)
            }
        } catch (e: Throwable) {
            emptyList() // any failure yields an empty row
        }
    }
}
