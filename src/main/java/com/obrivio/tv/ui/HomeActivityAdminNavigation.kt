package com.obrivio.tv.ui

import com.obrivio.tv.data.XtreamChannel

/**
 * Open an [XtreamChannel] through [NavigationRouter], using the channel's
 * own [XtreamChannel.categoryId] when the caller supplied a blank one.
 */
internal fun HomeActivity.openAdminNavChannel(channel: XtreamChannel, categoryId: String) {
    // A blank or whitespace-only categoryId is replaced by the channel's own category.
    NavigationRouter.openLiveChannel(
        this,
        channel.id,
        categoryId.ifBlank { channel.categoryId }
    )
}
