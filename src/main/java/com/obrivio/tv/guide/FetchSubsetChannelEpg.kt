/*
 * Runs the same busy check, client choice and mapping as fetchChannelEpg for channels fetched as
 * part of a subset.
 */
package com.obrivio.tv.guide

import com.obrivio.tv.data.ProviderStreamGate
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.network.XtreamClient

/**
 * Fetch EPG for a single channel of a subset fetch.
 * If the channel's provider is busy, skips the fetch and returns the programs already held for it.
 */
fun fetchSubsetChannelEpg(
    channel: XtreamChannel,
    clientByProvider: Map<String, XtreamClient>,
    xtreamClient: XtreamClient
): Pair<String, List<TvGuideEpgManager.GuideProgram>> {
    val providerId = channel.sourceProviderId
    // Only non-blank ids other than "primary-xtream" are checked against the gate.
    if (!providerId.isBlank() && providerId != "primary-xtream") {
        if (ProviderStreamGate.isBusy(providerId)) {
            return TvGuideEpgManager.epgKeyFor(channel) to TvGuideEpgManager.get(channel)
        }
    }
    // Channels with blank or unmapped provider ids are served by the shared default client.
    val client = clientByProvider[channel.sourceProviderId] ?: xtreamClient
    return try {
        val result = client.getShortEpg(channel.streamId)
        // A null result from getOrNull gives an empty list, which replaces any programs held for
        // that key.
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
