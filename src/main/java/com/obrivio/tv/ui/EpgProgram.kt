/*
 * Holds one guide entry for a channel, timed by startMs and endMs.
 */
package com.obrivio.tv.ui

data class EpgProgram(
    val channelId: String,
    val startMs: Long,
    val endMs: Long,
    val title: String,
    val description: String = ""
)
