package com.obrivio.tv.ui.DVR

import kotlinx.coroutines.CoroutineScope

/**
 * Finds the earliest recording scheduled to START after now. Swallows errors and
 * returns null. Moved out of DvrRecordingsActivity.refreshNextUp behind an
 * injectable scope.
 */
internal class NextRecordingFinder(private val activity: DvrRecordingsActivity) {
    suspend fun find(scope: CoroutineScope): DvrRecordingsActivity.TodayItem? {
        return try {
            val now = System.currentTimeMillis()
            // Start must be strictly after now; null when nothing qualifies, and the earlier
            // schedule entry wins a startMs tie.
            activity.buildTodaySchedule().filter { it.willRecord && it.startMs > now }
                .minByOrNull { it.startMs }
        } catch (e: Throwable) { null }
    }
}
