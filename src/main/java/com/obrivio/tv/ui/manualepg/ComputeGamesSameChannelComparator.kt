/*
 * Ranks channels whose streamId equals the game's channel streamId ahead of all others.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.XtreamChannel

import kotlin.comparisons.compareValues

/** SportsActivity#computeGames — the game's own channel sorts first. */
internal class ComputeGamesSameChannelComparator<T>(private val game: SportsActivity.GameRow) : Comparator<T> {
    /**
     * b and a are swapped so that true sorts before false.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as XtreamChannel).streamId == game.channel.streamId, (a as XtreamChannel).streamId == game.channel.streamId)
}
