package com.obrivio.tv.ui.DVR

import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel

/**
 * Load the channel picker data (guide categories + channels) for the manual recording
 * picker. Prefers the stored guide cache; falls back to the LiveChannelSnapshot when
 * the cache has no channels.
 */
internal suspend fun DvrRecordingsActivity.loadChannelPickerData(): Pair<List<XtreamCategory>, List<XtreamChannel>> {
    // A failing cache read counts as no cache: null entry, no categories.
    val guideEntry = runCatching { GuideCacheStore(applicationContext).get() }.getOrNull()
    // An empty stored channel list is not trusted: fall back to the snapshot instead.
    val guideChannels = guideEntry?.channels?.takeIf { it.isNotEmpty() }
    val channels = when {
        guideChannels != null -> guideChannels
        else -> runCatching { LiveChannelSnapshot.ensureLoaded(applicationContext) }.getOrElse { emptyList() }
    }
    // Categories come only from the guide cache, even when the channels came from the snapshot.
    val categories = guideEntry?.categories.orEmpty()
    return Pair(categories, channels)
}
