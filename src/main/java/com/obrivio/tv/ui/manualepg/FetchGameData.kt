package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.SportsMatchup
import com.obrivio.tv.data.SportsScores

/** Scores data for the matchup, or null when the lookup fails. Blocking. */
    internal fun SportsGameDetailActivity.fetchGameData(match: SportsMatchup.Matchup): SportsScores.GameData? =
        runCatching { SportsScores.get(applicationContext, match, title, startMs) }.getOrNull()
