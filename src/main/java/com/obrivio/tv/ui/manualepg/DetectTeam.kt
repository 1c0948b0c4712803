package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.SportsCatalog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Detects the sports of a followed team off the main thread.
internal suspend fun SportsActivity.detectTeam(t: SportsCatalog.Team): List<String> =
    withContext(Dispatchers.IO) { detectTeamSports(t) }
