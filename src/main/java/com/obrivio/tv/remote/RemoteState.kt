/*
 * Immutable snapshot of remote playback and content details; the defaults describe an idle state
 * with nothing loaded, and RemoteStateBus shares these snapshots.
 */
package com.obrivio.tv.remote

/**
 * Data class equality compares all sixteen fields, so identical snapshots are equal.
 */
data class RemoteState(
    val mode: String = "idle",
    val title: String = "HudsonTV",
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val channelIndex: Int = 0,
    val channelName: String = "",
    val streamUrl: String = "",
    val contentType: String = "",
    val contentId: String = "",
    val vodMode: String = "",
    val seriesId: String = "",
    val seasonNumber: Int = 0,
    val episodeNumber: Int = 0,
    val episodeId: String = "",
    val posterUrl: String = "",
)
