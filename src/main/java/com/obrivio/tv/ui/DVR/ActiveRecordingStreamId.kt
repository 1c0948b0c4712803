package com.obrivio.tv.ui.DVR

/**
 * Stream id of the channel being recorded right now, or null if nothing is.
 * Prefers this device's own active recording (its stream URL mapped to a
 * stream id by [DvrActiveBeacon]) and falls back to the first remote
 * recording's stream id.
 */
internal suspend fun DvrRecordingsActivity.activeRecordingStreamId(): String? {
    val local = DvrStateStore.activeRecordings(this).firstOrNull()
    val url = local?.streamUrl ?: ""
    // A local recording wins even when its URL maps to no stream id; that null is returned without
    // trying the remote list.
    if (url.isNotBlank()) return DvrActiveBeacon.streamIdForUrl(this, url)
    val streamId = remoteActive.firstOrNull()?.streamId
    if (!streamId.isNullOrBlank()) return streamId
    return null
}
