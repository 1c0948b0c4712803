package com.obrivio.tv.data

/**
 * One EPG program entry, normalised for Hudson's UI.
 *
 * `startMs` / `endMs` are absolute Unix epoch milliseconds.
 */
data class EpgProgram(
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val description: String = "",
    val rating: String = "",
    val episodeNum: String = "",
    val hasArchive: Boolean = false,
)
