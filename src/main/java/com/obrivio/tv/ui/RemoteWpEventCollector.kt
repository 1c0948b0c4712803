/*
 * Flow collector that passes each remote watch-party event to the activity's handler and suspends
 * until the handler returns.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import kotlinx.coroutines.flow.FlowCollector

private class RemoteWpEventCollector(private val activity: VodDetailsActivity) : FlowCollector<RemoteWatchPartyManager.Event> {
    override suspend fun emit(value: RemoteWatchPartyManager.Event) {
        activity.handleRemoteWpEvent(value)
    }
}
