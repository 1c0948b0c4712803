package com.obrivio.tv.ui.manualepg

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the league fetch off the main thread. */
internal suspend fun SportsActivity.applyLeagues() {
    val found = withContext(Dispatchers.IO) { fetchLeagues(this@applyLeagues) }
    // Skip the rebuild if the activity is closing or the league list hasn't changed.
    if (!isFinishing && found != leagues) { leagues = found; buildTabs() }
}
