package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.FollowRuleScanner
import com.obrivio.tv.data.ManualEpgScheduler
import com.obrivio.tv.ui.DVR.DvrMeta
import com.obrivio.tv.ui.manualepg.SportsActivity.GameRow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// One attempt to schedule the game as a padded DVR recording.
// Returns true once scheduled; false when no live stream URL resolves.
internal suspend fun SportsActivity.tryRecordGame(g: GameRow): Boolean = withContext(Dispatchers.IO) {
    val url = FollowRuleScanner.liveUrl(applicationContext, g.channel)
    if (url.isBlank()) return@withContext false
    val pre = SPORTS_PAD_MIN * 60_000L
    // With a 5-minute pad, a 120-minute game records 120 + 5 + 2 = 127 minutes; a zero or negative
    // span counts as one minute.
    val durationMs = (g.hit.endMs - g.hit.startMs).coerceAtLeast(60_000L) + pre + 2 * 60_000L
    val meta = DvrMeta(channel = g.channel.name, title = g.hit.title, category = "Sports",
        startMs = g.hit.startMs, endMs = g.hit.endMs + pre, logo = g.channel.streamIcon).toJson()
    // The id pairs stream and start time, naming one airing.
    ManualEpgScheduler.scheduleRecordAt(applicationContext, "prog:${g.hit.streamId}:${g.hit.startMs}",
        g.hit.startMs, url, g.hit.title, durationMs, meta, g.hit.streamId)
    true
}
