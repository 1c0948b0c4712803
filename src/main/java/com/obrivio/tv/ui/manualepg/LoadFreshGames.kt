/*
 * Loads game rows after first trying to load the live channel snapshot.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.LiveChannelSnapshot

internal fun SportsActivity.loadFreshGames(): List<SportsActivity.GameRow> {
    // A failure here is swallowed, so loadGames still runs.
    runCatching { LiveChannelSnapshot.ensureLoaded(applicationContext) }
    return loadGames()
}
