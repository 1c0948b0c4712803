/*
 * Fetches live categories and streams, then groups the channels under the categories that contain
 * any of them. The map keeps the order in which the categories were returned. The result holds the
 * kept categories, the map and the first channel overall.
 */
package com.obrivio.tv.ui.fire

import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.network.XtreamClient

internal suspend fun loadLiveCatalog(client: XtreamClient): Triple<List<XtreamCategory>, Map<String, List<XtreamChannel>>, XtreamChannel?> {
    val categoriesResult = client.getLiveCategories()
    // A failed request yields an empty list instead of throwing.
    val categories = categoriesResult.getOrElse { emptyList() }
    val channelsResult = client.getLiveStreams()
    val allChannels = channelsResult.getOrElse { emptyList() }
    if (allChannels.isEmpty()) {
        return Triple(emptyList(), emptyMap(), null)
    }
    // Group channels by exact categoryId match; categories without any
    // matching channel are left out.
    val channelsByCategory = LinkedHashMap<String, List<XtreamChannel>>()
    val filteredCategories = mutableListOf<XtreamCategory>()
    for (category in categories) {
        val list = allChannels.filter { it.categoryId == category.id }
        if (list.isNotEmpty()) {
            channelsByCategory[category.id] = list
            filteredCategories.add(category)
        }
    }
    // Taken from the unfiltered list, so it may belong to a category that was dropped, such as a
    // channel whose categoryId matches no listed category.
    val firstChannel = allChannels.firstOrNull()
    return Triple(filteredCategories, channelsByCategory, firstChannel)
}
