package com.obrivio.tv.network

import com.obrivio.tv.data.Provider
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel

/**
 * Abstract content source. Implementations wrap whatever protocol the provider speaks
 * (Xtream Codes JSON API, M3U playlist) and return domain models that the rest of the
 * app already understands — `XtreamChannel`, `VodItem`, `XtreamCategory`.
 *
 * A provider's [Provider.type] picks the right implementation when constructing one
 * via [forProvider].
 */
interface ProviderClient {

    /** The provider this client was constructed for. */
    val provider: Provider

    // ── Live ───────────────────────────────────────────────────────────────────
    fun fetchLiveCategories(): List<XtreamCategory>
    /**
     * Live methods have no defaults, so every implementation must supply them.
     */
    fun fetchLiveChannels(): List<XtreamChannel>
    fun buildLiveUrl(channel: XtreamChannel): String

    // ── VOD ────────────────────────────────────────────────────────────────────
    fun fetchVodCategories(): List<XtreamCategory> = emptyList()
    /**
     * An empty categoryId is the default passed when no category is chosen.
     */
    fun fetchVodStreams(categoryId: String = ""): List<VodItem> = emptyList()
    /**
     * An empty string means the client cannot build a VOD URL.
     */
    fun buildVodUrl(item: VodItem): String = ""

    // ── Series ─────────────────────────────────────────────────────────────────
    fun fetchSeriesCategories(): List<XtreamCategory> = emptyList()
    fun fetchSeries(categoryId: String = ""): List<VodItem> = emptyList()
    fun buildSeriesUrl(item: VodItem): String = ""

    // ── Filtered fetches (defaults ignore the filter and the limit) ────────────
    fun fetchVodStreamsFiltered(keepCategoryIds: Set<String>?, limit: Int = Int.MAX_VALUE): List<VodItem> =
        fetchVodStreams()
    /**
     * By default the filter set and limit are ignored and the full list is returned.
     */
    fun fetchSeriesFiltered(keepCategoryIds: Set<String>?, limit: Int = Int.MAX_VALUE): List<VodItem> =
        fetchSeries()

    companion object {
        /**
         * Factory. Picks the right client implementation based on the provider's [Provider.type].
         */
        fun forProvider(p: Provider): ProviderClient = when (p.type) {
            // The when has no else branch, so a new Provider.Type fails to compile until it is
            // mapped here.
            Provider.Type.XTREAM -> XtreamProviderClient(p)
            Provider.Type.M3U    -> M3uProviderClient(p)
        }

        /**
         * Optional process-wide override for the primary stream base. Empty means no
         * override is set.
         */
        @Volatile
        var primaryStreamBaseOverride: String = ""

        @JvmName("installPrimaryStreamBaseOverride")
        fun setPrimaryStreamBaseOverride(streamBase: String) {
            primaryStreamBaseOverride = streamBase.trim()
        }
    }
}
