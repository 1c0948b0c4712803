/*
 * Orders playback progress newest first by lastUpdatedEpochMs, because the arguments to
 * compareValues are swapped.
 */
package com.obrivio.tv.data

internal class VodProgressStoreListRecentComparator : Comparator<VodProgressStore.PlaybackProgress> {

	override fun compare(
		first: VodProgressStore.PlaybackProgress,
		second: VodProgressStore.PlaybackProgress
	): Int {
		return compareValues(second.lastUpdatedEpochMs, first.lastUpdatedEpochMs)
	}
}
