/*
 * Fetches a channel's current programme, then on the main thread caches its title, clears the
 * in-flight marker and refreshes the matching row without disturbing layout or animation.
 */
package com.obrivio.tv.ui.multiview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun bindRowEpgSuspend(
    base: String, user: String, pass: String, sid: String,
    adapter: MultiviewActivity.TileAdapter,
    activity: MultiviewActivity
) {
    val now = MultiviewEpgFetcher.fetch(base, user, pass, sid)
    withContext(Dispatchers.Main) {
        // A null fetch result is cached as an empty title.
        adapter.rowEpg[sid] = now?.title ?: ""
        adapter.rowEpgInFlight.remove(sid)
        // Refresh the row right away, or post it if the list is mid-layout or animating.
        val pos = adapter.displayedChans.indexOfFirst { it.streamId.trim() == sid }
        if (pos >= 0) {
            val tile = activity.channelLists[adapter.slot]
            // A missing list counts as idle.
            val idle = tile == null || (!tile.isComputingLayout && !tile.isAnimating)
            if (idle) {
                runCatching { adapter.notifyItemChanged(pos) }
            } else {
                tile?.post { runCatching { adapter.notifyItemChanged(pos) } }
            }
        }
    }
}
