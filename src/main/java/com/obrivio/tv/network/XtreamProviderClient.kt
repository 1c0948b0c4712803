/*
 * Adapts XtreamClient to the ProviderClient interface for one Provider and builds playback URLs
 * for live, movie and series items. Every fetch call unwraps the XtreamClient result with
 * getOrDefault, returning an empty list on failure, so callers cannot tell an error from an empty
 * catalogue. The URL builders take their base from the provider's baseUrl, or, for a primary
 * provider without one, from ProviderClient.primaryStreamBaseOverride, and return an empty string
 * when no base is found.
 */
package com.obrivio.tv.network

import com.obrivio.tv.data.Provider
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel

class XtreamProviderClient(
    override val provider: Provider
) : ProviderClient {
    /**
     * Built once from the provider's base URL and credentials and reused by every fetch call.
     */
    private val xtreamClient = XtreamClient(provider.baseUrl, provider.username, provider.password)

    override fun fetchLiveCategories(): List<XtreamCategory> =
        xtreamClient.getLiveCategories().getOrDefault(emptyList())

    override fun fetchLiveChannels(): List<XtreamChannel> =
        xtreamClient.getLiveStreams().getOrDefault(emptyList())

    override fun fetchVodCategories(): List<XtreamCategory> =
        xtreamClient.getVodCategories().getOrDefault(emptyList())

    override fun fetchVodStreams(categoryId: String): List<VodItem> =
        xtreamClient.getVodStreams(categoryId).getOrDefault(emptyList())

    override fun fetchSeriesCategories(): List<XtreamCategory> =
        xtreamClient.getSeriesCategories().getOrDefault(emptyList())

    override fun fetchSeries(categoryId: String): List<VodItem> =
        xtreamClient.getSeries(categoryId).getOrDefault(emptyList())

    override fun fetchVodStreamsFiltered(keepCategoryIds: Set<String>?, limit: Int): List<VodItem> =
        xtreamClient.getVodStreams(
            limit = limit,
            keepCategoryIds = keepCategoryIds
        ).getOrDefault(emptyList())

    override fun fetchSeriesFiltered(keepCategoryIds: Set<String>?, limit: Int): List<VodItem> =
        xtreamClient.getSeries(
            limit = limit,
            keepCategoryIds = keepCategoryIds
        ).getOrDefault(emptyList())

    override fun buildLiveUrl(channel: XtreamChannel): String {
        val streamId = channel.streamId.trim()
        // A stream id that already starts with http, in any case, is taken as a full URL and
        // returned unchanged.
        if (streamId.startsWith("http", true) || streamId.startsWithPrefix("", true)) {
            return streamId
        }
        // Build from the provider's stream base URL
        val base = streamBaseForProvider().trimEnd(*charArrayOf())
        if (base.isBlank()) return ""
        return "$base/live/${provider.username}/${provider.password}/$streamId"
    }

    override fun buildVodUrl(item: VodItem): String {
        val extension = item.containerExtension?.takeIf { it.isNotBlank() } ?: ""
        val base = streamBaseForProvider().trimEnd(*charArrayOf())
        if (base.isBlank()) return ""
        // For example, item id 42 with extension mp4 gives base/movie/u/p/42.mp4.
        return "$base/movie/${provider.username}/${provider.password}/${item.id}.$extension"
    }

    override fun buildSeriesUrl(item: VodItem): String {
        val base = streamBaseForProvider().trimEnd(*charArrayOf())
        if (base.isBlank()) return ""
        // Series URLs carry no extension, for example base/series/u/p/7.
        return "$base/series/${provider.username}/${provider.password}/${item.id}"
    }

    // A blank prefix would match every stream id, so it never matches.
    private fun String.startsWithPrefix(prefix: String, ignoreCase: Boolean): Boolean =
        prefix.isNotEmpty() && startsWith(prefix, ignoreCase)

    /**
     * A provider's own baseUrl wins; the shared override applies only to the primary provider, and
     * every other case yields an empty base.
     */
    private fun streamBaseForProvider(): String {
        if (provider.baseUrl.isNotBlank()) return provider.baseUrl
        if (provider.isPrimary) return ProviderClient.primaryStreamBaseOverride
        return ""
    }
}
