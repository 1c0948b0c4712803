/*
 * Orders TvGuideEpgManager.GuideProgram items by startMs, earliest first.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.guide.TvGuideEpgManager

import kotlin.comparisons.compareValues

internal class ComputeGamesProgramStartComparator<T> : Comparator<T> {
    /**
     * A non-GuideProgram argument fails the cast with ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as TvGuideEpgManager.GuideProgram).startMs, (b as TvGuideEpgManager.GuideProgram).startMs)
}
