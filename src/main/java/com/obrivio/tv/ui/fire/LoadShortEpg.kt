/*
 * Fetches the short EPG for a channel's stream id and turns any failed request into an empty
 * program list.
 */
package com.obrivio.tv.ui.fire

import com.obrivio.tv.data.EpgProgram
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.network.XtreamClient

internal suspend fun loadShortEpg(client: XtreamClient, channel: XtreamChannel): List<EpgProgram> {
    val result = client.getShortEpg(channel.streamId)
    if (result.isFailure) return emptyList()
    return result.getOrThrow()
}
