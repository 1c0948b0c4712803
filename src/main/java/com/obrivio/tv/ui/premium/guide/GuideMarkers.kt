package com.obrivio.tv.ui.premium.guide

import android.content.Context
import com.obrivio.tv.data.FollowRuleStore

/**
 * Shared source of truth for guide schedule markers: record comes from
 * airing-specific manual recordings and follow-rule record flags, and Auto-tune
 * comes from follow rules only.
 */
object GuideMarkers {

    /**
     * any is true when either marker applies; a Mark(false, false) draws nothing.
     */
    data class Mark(val record: Boolean, val autoTune: Boolean) {
        val any: Boolean get() = record || autoTune
    }

    private const val REC_PREFS = "hudson_manual_rec_alarms"
    private const val RULES_TTL_MS = 3_000L

    @Volatile private var rulesByTitle: Map<String, Mark>? = null
    @Volatile private var rulesAt: Long = 0L

    /** True iff THIS airing (channel+start) has a manual recording entry. */
    fun isAiringRecording(context: Context, streamId: String, startMs: Long): Boolean {
        if (streamId.isBlank()) return false
        val prefs = context.getSharedPreferences(REC_PREFS, Context.MODE_PRIVATE)
        // Keyed by channel and exact start, so another airing of the same channel at a different
        // start time does not match.
        return prefs.contains("prog:$streamId:$startMs")
    }

    /** Cached follow-rule flags by normalized title; refreshed every few seconds. */
    private fun rules(context: Context): Map<String, Mark> {
        val now = System.currentTimeMillis()
        // Cached map is reused for 3 s, e.g. loaded at t=10_000 it is served through t=12_999 and
        // reloaded at t=13_000.
        rulesByTitle?.let { if (now - rulesAt < RULES_TTL_MS) return it }
        // A failing store read yields an empty map, which is cached for the full TTL like a real
        // one.
        val map = runCatching {
            // associate keeps the last rule when two titles normalize to the same key.
            FollowRuleStore.all(context).associate { r ->
                r.title.trim().lowercase() to Mark(r.record, r.autoTune)
            }
        }.getOrDefault(emptyMap())
        rulesByTitle = map
        rulesAt = now
        return map
    }

    /** Follow-rule flags for a title (series-scoped). */
    fun seriesFlags(context: Context, title: String): Mark {
        if (title.isBlank()) return Mark(false, false)
        return rules(context)[title.trim().lowercase()] ?: Mark(false, false)
    }

    /** Final marker evidence for one airing: exact recording OR series-follow recording, plus series Auto-tune. */
    fun forAiring(context: Context, streamId: String, startMs: Long, title: String): Mark {
        val rec = isAiringRecording(context, streamId, startMs)
        val f = seriesFlags(context, title)
        return Mark(rec || f.record, f.autoTune)
    }

    /**
     * Clearing both fields makes the next rules() call reload from the store.
     */
    fun invalidate() { rulesByTitle = null; rulesAt = 0L }
}
