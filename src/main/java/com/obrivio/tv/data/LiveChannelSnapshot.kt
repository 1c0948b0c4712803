package com.obrivio.tv.data

import android.content.Context

/**
 * Process-wide snapshot of the current live-channel list, indexed by
 * stream id and by channel id for quick lookups from playback code.
 */
object LiveChannelSnapshot {
    @Volatile private var channels: List<XtreamChannel> = emptyList()

    /** stream_id → channel. */
    @Volatile private var byStream: Map<String, XtreamChannel> = emptyMap()

    /** id → channel. */
    @Volatile private var byId: Map<String, XtreamChannel> = emptyMap()

    fun set(list: List<XtreamChannel>) {
        // Empty lists are ignored, so once populated the snapshot never reverts to empty.
        if (list.isEmpty()) return
        channels = list
        // For duplicate keys, associateBy keeps the last channel.
        byStream = list.associateBy { it.streamId }
        byId = list.associateBy { it.id }
    }

    fun get(): List<XtreamChannel> = channels

    /**
     * Lazy-loads from the disk guide cache if the in-memory list is empty.
     * Returns the in-memory list (possibly just loaded from disk).
     */
    fun ensureLoaded(ctx: Context): List<XtreamChannel> {
        val current = channels
        if (current.isNotEmpty()) return current
        // A failed disk read counts as no cache, and the empty list is returned.
        val disk = try {
            GuideCacheStore(ctx).get()?.channels
        } catch (_: Throwable) { null }
        if (!disk.isNullOrEmpty()) {
            set(disk)
            return channels
        }
        return channels
    }

    /** Channel name for a stream id (falling back to channel id), or null. */
    fun nameFor(streamId: String): String? =
        (byStream[streamId] ?: byId[streamId])?.name

    /**
     * The stream id is checked first, so a key matching one channel's stream id and another's id
     * resolves to the stream match.
     */
    fun channelFor(streamId: String): XtreamChannel? =
        byStream[streamId] ?: byId[streamId]
}
