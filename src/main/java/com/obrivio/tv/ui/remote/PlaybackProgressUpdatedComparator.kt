/*
 * Orders stored playback progress entries so the most recently updated comes first.
 */
package com.obrivio.tv.ui.remote

import com.obrivio.tv.data.VodProgressStore

internal class PlaybackProgressUpdatedComparator : Comparator<VodProgressStore.PlaybackProgress> {
    /**
     * item2 is passed first, so a lastUpdatedEpochMs of 500 sorts before 300, and equal times
     * compare as 0.
     */
    override fun compare(
        item1: VodProgressStore.PlaybackProgress,
        item2: VodProgressStore.PlaybackProgress,
    ): Int = compareValues(item2.lastUpdatedEpochMs, item1.lastUpdatedEpochMs)
}
