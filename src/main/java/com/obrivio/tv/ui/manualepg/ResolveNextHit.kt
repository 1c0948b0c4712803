/*
 * Finds the earliest guide airing whose normalized title matches a pass row's title, then writes
 * its time into that row's meta line on the main thread.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.FollowRuleStore
import com.obrivio.tv.guide.EpgDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ScheduleSearchActivity.resolveNextHit(
    item: ScheduleSearchActivity.Item,
    h: ScheduleSearchActivity.ResultsAdapter.VH
) {
    // Only applicable to pass rows
    val row = item as? ScheduleSearchActivity.MyPassItem ?: return

    // Any exception or lack of a match returns early and leaves the meta text unchanged.
    val nextMs = runCatching {
        val titleNorm = FollowRuleStore.normalize(row.title)
        val now = System.currentTimeMillis()
        val rows = EpgDatabase.get(this@resolveNextHit)
            .searchByTitle(row.title, now)

        // Only rows whose normalized title equals the pass title count, and the earliest startMs
        // wins; for example, starts of 1000 and 500 give 500.
        rows.filter { FollowRuleStore.normalize(it.title) == titleNorm }
            .minByOrNull { it.startMs }
            ?.startMs
    }.getOrNull() ?: return

    withContext(Dispatchers.Main) {
        // Ensure we’re still updating the same row (it may have been rebound)
        if (h.meta.tag == row.title) {
            h.meta.text = "${row.sub}   ·   Next: ${whenLabel(nextMs)}   ·   HOLD for options"
        }
    }
}
