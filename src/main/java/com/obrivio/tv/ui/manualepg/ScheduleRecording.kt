package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.FollowRuleScanner
import com.obrivio.tv.data.ManualEpgScheduler
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.ui.DVR.DvrMeta

/**
     * Schedule a recording of this game from [ch]'s live URL. The recording runs for the game
     * (at least one minute) plus PAD_MIN minutes and a further 2 minutes, under an id built from
     * the stream id and start time. Returns false when there is no channel or no URL.
     */
    internal fun SportsGameDetailActivity.scheduleRecording(ch: XtreamChannel?): Boolean {
        if (ch == null) return false
        val url = FollowRuleScanner.liveUrl(applicationContext, ch)
        // On a blank URL, ifBlank returns false from the function before anything is scheduled.
        url.ifBlank { return false }
        val padMs = PAD_MIN * 60_000L
        // An end at or before the start still records one minute, plus padMs, plus two minutes.
        val durationMs = (endMs - startMs).coerceAtLeast(60_000L) + padMs + 120_000L
        // The metadata ends at endMs + padMs, without the one-minute floor or the extra two
        // minutes.
        val dvr = DvrMeta(
            channel = ch.name, title = title, category = "Sports",
            startMs = startMs, endMs = endMs + padMs, logo = ch.streamIcon
        ).toJson()
        // The id depends only on streamId and startMs, so the same game always gets the same id.
        ManualEpgScheduler.scheduleRecordAt(
            applicationContext, "prog:$streamId:$startMs", startMs, url,
            title, durationMs, dvr, streamId
        )
        return true
    }
