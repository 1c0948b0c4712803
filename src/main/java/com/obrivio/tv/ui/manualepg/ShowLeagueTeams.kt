/*
 * Offers a multi-choice dialog for editing which of one league's teams are selected. It also
 * supplies a comparator that falls back to start time when the inner comparator ties.
 */
package com.obrivio.tv.ui.manualepg

import androidx.appcompat.app.AlertDialog

import com.obrivio.tv.R
import com.obrivio.tv.data.SportsCatalog
import com.obrivio.tv.ui.manualepg.SportsActivity.GameRow

internal fun SportsActivity.showLeagueTeams(code: String) {
    val teams = SportsCatalog.teams.filter { it.league == code }.sortedBy { it.name }
    // Checkboxes start from activeKeys, so the dialog opens showing the currently active teams.
    val sel = BooleanArray(teams.size) { activeKeys.contains(teams[it].key) }
    AlertDialog.Builder(this).setTitle(ESPN_LEAGUES[code] ?: code)
        .setMultiChoiceItems(teams.map { it.name }.toTypedArray(), sel) { _, i, c -> sel[i] = c }
        .setPositiveButton(R.string.ok) { _, _ ->
            selected -= teams
            // All of this league's teams are removed before the checked ones are added back, so
            // unchecking drops a team while other leagues' picks stay unchanged.
            selected += teams.filterIndexed { i, _ -> sel[i] }
            // Reopening the dialog shows the state after recomputation.
            recomputeActive(); showLeagueTeams(code)
        }
        .setNegativeButton(R.string.cancel, null).show()
}

// inner order first; start time breaks ties
internal class TilesThenBy(
    private val inner: Comparator<GameRow?>,
    private val activity: SportsActivity
) : Comparator<GameRow> {
    override fun compare(a: GameRow?, b: GameRow?): Int {
        val c = inner.compare(a, b)
        // Both rows must be non-null when the inner comparator ties, since the !! throws on null.
        return if (c != 0) c else compareValues(activity.startMsFor(a!!), activity.startMsFor(b!!))
    }
}
