/*
 * Stores the loaded categories and their deduplicated channels in the guide cache. It then saves,
 * through the application context, a snapshot of the favorited channels among them.
 */
package com.obrivio.tv.ui.fire

import com.obrivio.tv.data.LiveFavoritesCache
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel

internal suspend fun FireLiveFragment.saveLoadedChannels(loaded: Triple<List<XtreamCategory>, Map<String, List<XtreamChannel>>, XtreamChannel?>) {
        val allChannels = loaded.second.values.flatten()
        // A channel listed under more than one category is kept once, as its first occurrence.
        val uniqueChannels = allChannels.distinctBy { it.id }
        guideCacheStore.put(loaded.first, uniqueChannels)
        // Persist a snapshot of the channels the user has favorited.
        val favIdsSet = prefs.channelFavoriteIds.toHashSet()
        if (favIdsSet.isNotEmpty()) {
            val favChannels = uniqueChannels.filter { favIdsSet.contains(it.id) }
            LiveFavoritesCache.saveSnapshot(requireContext().applicationContext, favChannels)
        }
    }
