package com.obrivio.tv.ui.manualepg

import androidx.lifecycle.lifecycleScope

import com.obrivio.tv.data.SportsScores
import com.obrivio.tv.ui.manualepg.SportsActivity.GameRow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- score alerts for the tracked live games (background) ------------
// A failed score lookup counts as no scores; alerts are evaluated on the main thread.
internal fun SportsActivity.pollScoreAlerts(liveMine: List<GameRow>) {
    lifecycleScope.launch(Dispatchers.IO) {
        // Games whose title gives no match are left out of the query.
        val queries = liveMine.mapNotNull { g ->
            matchFor(g.hit.title)?.let { SportsScores.GameQ(it, g.hit.title, g.hit.startMs) }
        }
        val scored = runCatching { SportsScores.liveInfo(applicationContext, queries) }.getOrDefault(emptyMap())
        if (scored.isEmpty()) return@launch
        // The activity may be closing by the time scores arrive, and then no alerts run.
        withContext(Dispatchers.Main) { if (!isFinishing) evaluateAlerts(liveMine, scored) }
    }
}
