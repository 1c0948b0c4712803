package com.obrivio.tv.network

import com.obrivio.tv.data.Provider
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel

/**
 * Live-only M3U client. The playlist file is fetched and parsed once per
 * `ProviderClient` instance and then served from memory; construct a fresh client
 * to re-pull it.
 *
 * VOD and series are not implemented here.
 */
class M3uProviderClient(override val provider: Provider) : ProviderClient {

    @Volatile private var cached: M3uParser.ParseResult? = null

    private fun fetchOnce(): M3uParser.ParseResult {
        cached?.let { return it }
        val fresh = M3uParser.fetchAndParse(provider.m3uUrl)
        cached = fresh
        return fresh
    }

    /**
     * On failure nothing is cached, so the next call fetches again. Callers cannot tell a failure
     * from an empty playlist.
     */
    override fun fetchLiveCategories(): List<XtreamCategory> =
        runCatching { fetchOnce().categories }.getOrElse { emptyList() }

    override fun fetchLiveChannels(): List<XtreamChannel> =
        runCatching { fetchOnce().channels }.getOrElse { emptyList() }

    override fun buildLiveUrl(channel: XtreamChannel): String {
        // Returned verbatim; no lookup against the provider is needed.
        return channel.playableUrl
    }

    // ── VOD / series are no-ops for M3U ──────────────────────────────────────────────
    // Inherited defaults in ProviderClient.kt already return emptyList() — no override
    // needed. buildVodUrl / buildSeriesUrl fall through to the interface default too.
}
