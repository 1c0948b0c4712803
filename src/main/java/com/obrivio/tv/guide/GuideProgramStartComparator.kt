/*
 * Orders guide programs by ascending startMs; equal start times compare as zero.
 */
package com.obrivio.tv.guide

import com.obrivio.tv.guide.TvGuideEpgManager.GuideProgram

class GuideProgramStartComparator : Comparator<GuideProgram> {
    override fun compare(a: GuideProgram, b: GuideProgram) = a.startMs.compareTo(b.startMs)
}
