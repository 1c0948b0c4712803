package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem

/** Resolve the My Stuff ids to items; movies win over series with the same id. */
private fun PremiumMyStuffView.loadMyStuffItems(
    allIds: Set<String>,
    byId: HashMap<String, Pair<VodItem, Boolean>>,
): Result<Unit> =
    runCatching {
        // A failure midway leaves byId partly filled, and the Result carries the error.
        val ctx = context
        val db = VodDatabase.get(ctx)
        // Movies go in first, flagged false.
        for (x in db.itemsByIds(myStuffPid("movies"), "movies", allIds)) byId[x.id] = x to false
        for (s in db.itemsByIds(myStuffPid("series"), "series", allIds)) {
            // Series, flagged true, only fill ids no movie already took.
            if (s.id !in byId) {
                byId[s.id] = s to true
            }
        }
    }
