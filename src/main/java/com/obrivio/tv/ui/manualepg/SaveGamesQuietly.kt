package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.SportsGamesSnapshot

/** SportsActivity#load — saves the games snapshot, ignoring failures. */
internal fun saveGamesQuietly(activity: SportsActivity, gms: List<SportsActivity.GameRow>) {
    // Any Throwable from saving is swallowed, so the caller never sees it.
    try { SportsGamesSnapshot.save(activity.applicationContext, gms) } catch (_: Throwable) {}
}
