/*
 * Saves game rows to the games snapshot, ignoring any save failure.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.SportsGamesSnapshot

internal fun SportsActivity.saveFreshGames(list: List<SportsActivity.GameRow>) {
    runCatching { SportsGamesSnapshot.save(applicationContext, list) }
}
