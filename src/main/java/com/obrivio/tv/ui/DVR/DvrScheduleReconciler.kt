package com.obrivio.tv.ui.DVR

import android.content.Context
import android.content.SharedPreferences
import com.obrivio.tv.data.FeatureFlags
import com.obrivio.tv.data.ManualEpgStore
import java.time.Instant
import java.time.ZoneId

/**
 * Decides which `record=true` schedule entries should be recording right now. It draws
 * its data from [ManualEpgStore] (the schedule) and [DvrStateStore] (what is currently
 * being recorded); it starts no recording itself. "Skip today" marks are kept via
 * [skipToday].
 *
 * Rules:
 *   - returns nothing when `dvrEnabled()` is OFF (see [FeatureFlags.dvrEnabled]),
 *   - never returns a timer for a stream that is ALREADY in
 *     [DvrStateStore.activeRecordings],
 *   - only returns an occurrence that is live right now,
 *   - "skip today" is honored via a local-day store keyed off the entry id.
 */
object DvrScheduleReconciler {

    private const val PREFS = "dvr_reconcile_skip"

    /** A scheduled timer that is due to record right now (current time is inside
     *  [startMs, endMs)), bound to a specific [streamUrl]. */
    data class DueTimer(
        val entryId: String,
        val streamId: String,
        val streamUrl: String,
        val title: String,
        val channelName: String,
        val endMs: Long,
    )

    /**
     * Timers whose occurrence covers [System.currentTimeMillis] right now and that
     * are not already being recorded or skipped for today. Returns an empty list when
     * `dvrEnabled()` is OFF.
     */
    fun dueNow(ctx: Context): List<DueTimer> {
        /**
         * A flag read that throws counts as OFF, so nothing is returned.
         */
        if (!runCatching { FeatureFlags.dvrEnabled(ctx) }.getOrDefault(false)) return emptyList()
        val now = System.currentTimeMillis()
        val active = DvrStateStore.activeRecordings(ctx)
        val out = ArrayList<DueTimer>()
        for (entry in ManualEpgStore.all(ctx)) {
            if (!entry.record || entry.streamUrl.isBlank()) continue
            // Only consider an occurrence that is actually live right now — we never
            // "catch up" stale recordings.
            val windowFrom = now - entry.durationMin * 60_000L - 2L * 3_600_000L
            // The query window reaches back the entry's duration plus two hours, so an occurrence
            // that began earlier and is still running falls inside it; a 90-minute entry at 20:00
            // queries from 16:30.
            val live = ManualEpgStore.occurrencesOf(entry, windowFrom, now)
                .firstOrNull { it.startMs <= now && now < it.endMs }
                ?: continue
            if (alreadyRecording(active, entry.streamUrl)) continue
            if (isSkippedToday(ctx, entry.id, now)) continue
            // A blank streamId falls back to channelId.
            out += DueTimer(
                entryId = entry.id,
                streamId = entry.streamId.ifBlank { entry.channelId },
                streamUrl = entry.streamUrl,
                title = entry.title,
                channelName = entry.channelName,
                endMs = live.endMs,
            )
        }
        return out
    }

    // streamUrl-based dedupe, ignoring the query string.
    private fun alreadyRecording(active: List<DvrStateStore.Active>, streamUrl: String): Boolean {
        // The query string is dropped before comparing, so the same stream with different
        // parameters still counts as already recording.
        val key = streamUrl.substringBefore('?').trim()
        // A blank URL never matches, so it never blocks a timer.
        if (key.isEmpty()) return false
        return active.any { it.streamUrl.substringBefore('?').trim() == key }
    }

    /** Marks the entry as skipped for the rest of the current local day. */
    fun skipToday(ctx: Context, entryId: String) {
        if (entryId.isBlank()) return
        // One key per entry holds the day it was skipped. On a later day the value no longer
        // matches, so the mark lapses without cleanup.
        prefs(ctx).edit().putString(entryId, localDay(System.currentTimeMillis())).apply()
    }

    /** True if the entry was skipped on the local day of [nowMs]. */
    fun isSkippedToday(ctx: Context, entryId: String, nowMs: Long): Boolean =
        prefs(ctx).getString(entryId, null) == localDay(nowMs)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Local calendar-day key (ISO date) for a ms instant; falls back to the raw ms value.
    private fun localDay(ms: Long): String =
        runCatching {
            Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        }.getOrDefault(ms.toString())
}
