/*
 * Fetches EPG for every channel in a batch in parallel on the IO dispatcher, then writes each
 * result into the caller's map.
 */
package com.obrivio.tv.guide

import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

suspend fun fetchBatch(
    scope: CoroutineScope,
    batch: List<XtreamChannel>,
    clientByProvider: Map<String, XtreamClient>,
    xtreamClient: XtreamClient,
    batchMap: HashMap<String, List<TvGuideEpgManager.GuideProgram>>
) {
    // Every fetch starts before any is awaited. Results are stored in batch order, so a later
    // channel with the same EPG key overwrites an earlier one.
    val results = batch.map { ch ->
        scope.async(Dispatchers.IO) {
            fetchChannelEpg(ch, clientByProvider, xtreamClient)
        }
    }.map { it.await() }
    for ((epgKey, programs) in results) {
        batchMap[epgKey] = programs
    }
}
