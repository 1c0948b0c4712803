/*
 * Fetches EPG for each batch channel concurrently on the IO dispatcher, then stores results in the
 * caller's batchMap and counts channels with programs.
 */
package com.obrivio.tv.guide

import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.guide.TvGuideEpgManager.GuideProgram
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

// ─── Fetch and process a batch ──────────────────────────────────────────────
internal suspend fun fetchSubsetBatch(
    scope: CoroutineScope,
    batch: List<XtreamChannel>,
    clientByProvider: Map<String, XtreamClient>,
    xtreamClient: XtreamClient,
    batchMap: HashMap<String, List<GuideProgram>>,
    newWithData: Ref.IntRef
) {
    val deferreds = batch.map { channel ->
        scope.async(Dispatchers.IO) {
            fetchSubsetChannelEpg(channel, clientByProvider, xtreamClient)
        }
    }
    // Awaiting all before writing keeps batchMap updates on this coroutine; if any fetch throws,
    // nothing is stored.
    deferreds.map { it.await() }
        .forEach { (channelId, programs) ->
            batchMap[channelId] = programs
            // Empty lists are stored but not counted.
            if (programs.isNotEmpty()) newWithData.element++
        }
}
