package com.obrivio.tv.ui

/**
 * The channel list of the live screen, as the guide overlay reads it: the visible channels in
 * screen order, each with its index in the live list and the programmes known for it.
 */
object CurrentChannels {
    data class Channel(val id: String, val name: String, val originalIndex: Int, val programs: List<String> = emptyList())

    @Volatile
    var channels: List<Channel> = emptyList()
}
