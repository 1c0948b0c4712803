/*
 * Fetches the short EPG for one channel and returns it with that channel's EPG key, so batch
 * callers can store results by key.
 */
package com.obrivio.tv.guide

import com.obrivio.tv.data.ProviderStreamGate
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.network.XtreamClient

/**
 * Fetch EPG for a single channel using pre-built client map.
 * If the channel's provider is busy, skips the fetch and returns the programs already held for it.
 */
fun fetchChannelEpg(
    channel: XtreamChannel,
    clientByProvider: Map<String, XtreamClient>,
    xtreamClient: XtreamClient
): Pair<String, List<TvGuideEpgManager.GuideProgram>> {
    val providerId = channel.sourceProviderId
    // Blank ids and "primary-xtream" skip the busy check and always go to the network.
    if (!providerId.isBlank() && providerId != "primary-xtream") {
        if (ProviderStreamGate.isBusy(providerId)) {
            return TvGuideEpgManager.epgKeyFor(channel) to TvGuideEpgManager.get(channel)
        }
    }
    // Uses the default client when the provider id has no entry in the map, and blank ids fall
    // back the same way.
    val client = clientByProvider[channel.sourceProviderId] ?: xtreamClient
    return try {
        val result = client.getShortEpg(channel.streamId)
        // A failed result becomes an empty list, not the programs already held, so a failure can
        // clear a channel's guide.
        val programs = result.getOrNull()?.map { ep ->
            TvGuideEpgManager.GuideProgram(
                title = ep.title,
                description = ep.description,
                startMs = ep.startMs,
                endMs = ep.endMs,
                rating = ep.rating,
                episodeNum = ep.episodeNum,
                hasArchive = ep.hasArchive
            )
        } ?: emptyList()
        TvGuideEpgManager.epgKeyFor(channel) to programs
    } catch (_: Throwable) {
        TvGuideEpgManager.epgKeyFor(channel) to emptyList()
    }
}
