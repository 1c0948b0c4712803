/*
 * Builds multiview rows by resolving each pick's streamId to a live channel, checking the
 * snapshot's cached lookup before the fully loaded channel list.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.guide.EpgDatabase

/** Multiview rows for the picked games. Picks whose stream has no live channel are dropped. */
fun SportsGameDetailActivity.buildGameRows(picks: List<SportsGameDetailActivity.ZapGame>): List<SportsActivity.GameRow> {
        // The list loads once for all picks. If loading fails, it becomes empty, so only the
        // cached lookup can still match a pick.
        val live = runCatching { LiveChannelSnapshot.ensureLoaded(applicationContext) }.getOrDefault(emptyList())
        return picks.mapNotNull { p ->
            val ch = LiveChannelSnapshot.channelFor(p.streamId)
                ?: live.firstOrNull { it.streamId == p.streamId }
            val chan = ch ?: return@mapNotNull null
            SportsActivity.GameRow(
                EpgDatabase.TitleHit(p.streamId, p.title, p.startMs, p.endMs, "Sports"),
                chan
            )
        }
    }
