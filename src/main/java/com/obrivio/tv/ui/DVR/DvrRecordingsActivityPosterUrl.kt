package com.obrivio.tv.ui.DVR

/**
 * Resolve a poster URL for a recording. `null` means none could be fetched.
 */
private suspend fun DvrRecordingsActivity.posterUrlOrNull(recording: DvrRecording): String? = runCatching {
    // Any exception from the lookup is swallowed and yields null.
    DvrArtwork.posterUrlForTitle(this, recording.title)
}.getOrNull()
