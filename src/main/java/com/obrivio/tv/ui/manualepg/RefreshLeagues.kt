/*
 * Returns the league list after attempting a catalog refresh.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.SportsCatalog

internal fun SportsActivity.refreshLeagues(): List<SportsCatalog.League> {
    // Refresh errors are ignored, and the leagues are still read even if the refresh throws.
    runCatching { SportsCatalog.refreshFromR2(applicationContext) }
    return SportsCatalog.leagues(applicationContext)
}
