package com.obrivio.tv.ui.DVR

import kotlinx.coroutines.CoroutineScope

/**
 * Fetches what the other devices are recording right now via
 * DvrActiveBeacon.fetchOthers; returns an empty list on any error.
 * Moved out of DvrRecordingsActivity.remoteBeaconTick behind an injectable scope.
 */
internal class RemoteBeaconOthersFetcher(private val activity: DvrRecordingsActivity) {
    suspend fun fetch(scope: CoroutineScope): List<DvrActiveBeacon.RemoteRec> {
        // Catching Throwable makes any failure look the same as no other device recording.
        return try { DvrActiveBeacon.fetchOthers(activity) } catch (e: Throwable) { emptyList() }
    }
}
