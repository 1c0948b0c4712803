/*
 * Keeps one process-wide continue-watching entry in volatile fields; set overwrites every field
 * and resets durationMs to 0, clear empties them all, and belongsTo reports whether the entry is
 * active and owned by a given screen owner.
 */
package com.obrivio.tv.ui.premium.vod

object PremiumContinueWatching {
    @Volatile
    var ownerId: String? = null

    @Volatile
    var itemId: String? = null

    @Volatile
    var streamUrl: String? = null

    @Volatile
    var mediaType: String? = null

    @Volatile
    var title: String? = null

    @Volatile
    var durationMs: Long = 0

    /**
     * Active needs both a non-blank stream URL and a non-blank owner; itemId, mediaType and title
     * are not checked.
     */
    val active: Boolean
        get() = !streamUrl.isNullOrBlank() && !ownerId.isNullOrBlank()

    fun set(
        ownerId: String,
        itemId: String,
        streamUrl: String,
        mediaType: String,
        title: String?,
    ) {
        this.ownerId = ownerId
        this.itemId = itemId
        this.streamUrl = streamUrl
        this.mediaType = mediaType
        this.title = title
        this.durationMs = 0L
    }

    fun belongsTo(screenOwnerId: String?): Boolean {
        // A null or blank screen owner never matches, so two missing owners are not treated as
        // equal.
        return active && !screenOwnerId.isNullOrBlank() && ownerId == screenOwnerId
    }

    fun clear() {
        ownerId = null
        itemId = null
        streamUrl = null
        mediaType = null
        title = null
        durationMs = 0L
    }
}
