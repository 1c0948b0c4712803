package com.obrivio.tv.ui.DVR

/**
 * Pull the synced positions and report whether anything changed, so the caller can
 * skip re-rendering when nothing moved. Any failure counts as "no change".
 */
internal suspend fun DvrRecordingsActivity.pullPositionChanged(): Boolean = runCatching {
    // The pull's own result decides; an exception maps to false.
    DvrPositionSync.pull(this)
}.getOrDefault(false)
