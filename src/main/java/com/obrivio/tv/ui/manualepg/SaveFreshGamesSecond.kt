/*
 * Performs the same save as saveFreshGames; reloadGames calls it when the game list changed.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.SportsGamesSnapshot

internal fun SportsActivity.saveFreshGamesSecond(list: List<SportsActivity.GameRow>) {
    runCatching { SportsGamesSnapshot.save(applicationContext, list) }
}
