package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.guide.TvGuideEpgManager

/** Most recent first — descending by programme start time. */
class CatchupStartDescendingComparator : Comparator<TvGuideEpgManager.GuideProgram> {
    /**
     * Passing b before a gives descending order. Equal start times compare as 0.
     */
    override fun compare(
        a: TvGuideEpgManager.GuideProgram,
        b: TvGuideEpgManager.GuideProgram,
    ): Int = compareValues(b.startMs, a.startMs)
}
