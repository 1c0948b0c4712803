package com.obrivio.tv.ui.manualepg

import android.content.Context
import com.obrivio.tv.data.FollowRuleStore
import com.obrivio.tv.data.ManualEpgStore
import com.obrivio.tv.guide.EpgDatabase

/**
 * Tuner conflicts of a followed show: its upcoming airings (guide, next 8 days) that overlap a
 * recording scheduled for another title. The provider gives one line, so only one of them records.
 */
object RecordConflicts {

    data class Conflict(
        val title: String,
        val startMs: Long,
        val otherTitle: String,
        val otherStartMs: Long,
    )

    private const val WINDOW_MS = 8L * 86_400_000L

    /** Conflicts ordered by the other recording's start; blocking (guide database). */
    fun forTitle(context: Context, title: String): List<Conflict> {
        val now = System.currentTimeMillis()
        val target = FollowRuleStore.normalize(title)
        val airings = EpgDatabase.get(context).searchByTitle(title, now)
            .filter { FollowRuleStore.normalize(it.title) == target && it.startMs < now + WINDOW_MS }
        if (airings.isEmpty()) return emptyList()
        val others = ManualEpgStore.all(context)
            .filter { it.record && FollowRuleStore.normalize(it.title) != target }
            .flatMap { e -> ManualEpgStore.occurrencesOf(e, now, now + WINDOW_MS) }
        return airings.flatMap { a ->
            others.filter { it.startMs < a.endMs && a.startMs < it.endMs }
                .map { Conflict(a.title, a.startMs, it.title, it.startMs) }
        }.distinctBy { it.otherTitle to it.otherStartMs }.sortedBy { it.otherStartMs }
    }
}
