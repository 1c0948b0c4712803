package com.obrivio.tv.ui.DVR

import com.obrivio.tv.data.ManualEpgStore
import java.util.Calendar
import java.util.UUID

/**
 * Hand a Guide timer over to another device: push it to [device] as a one-shot
 * manual entry (reusing the existing manual entry when the item is backed by
 * one) and, once the push is accepted, remove the local DVR job so only one
 * device records it. Returns the pushed entry's id, or null if nothing was sent.
 */
internal suspend fun DvrRecordingsActivity.handOverTimer(
    item: DvrRecordingsActivity.TodayItem, device: RemoteScheduleSync.Device
): String? = runCatching {
    val ctx = applicationContext
    // Reuse the stored manual entry when the item is backed by one; if that id is no longer in the
    // store, fall through and build a new one-shot entry.
    val entry = run {
        if (item.backing == "manual" && item.manualEntryId != null) {
            ManualEpgStore.all(ctx).firstOrNull { it.id == item.manualEntryId }
        } else null
    } ?: run {
        val c = Calendar.getInstance().apply { timeInMillis = item.startMs }
        // Minutes since midnight, e.g. 20:15 gives 1215.
        val mod = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        // Duration is floored at 30 minutes, so a 12-minute slot, or an end before the start, is
        // sent as 30.
        val dur = (((item.endMs - item.startMs) / 60000L).toInt()).coerceAtLeast(30)
        // One-day bitmask from Calendar's Sunday=1 numbering: Sunday is bit 0 (1), Saturday is bit
        // 6 (64).
        val wd = 1 shl (c.get(Calendar.DAY_OF_WEEK) - 1)
        ManualEpgStore.Entry(
            id = UUID.randomUUID().toString(),
            streamId = item.streamId, channelId = "", channelName = item.channel,
            title = item.title, dayMask = wd, startMinOfDay = mod, durationMin = dur,
            record = true, createdMs = System.currentTimeMillis()
        )
    }
    val ok = RemoteScheduleSync.push(ctx, device, entry)
    // The local job is dropped only after the push is accepted, so a failed push leaves this
    // device recording.
    if (ok) applyRecordBlocking(item, false, emptyList())
    if (ok) entry.id else null
}.getOrNull()
