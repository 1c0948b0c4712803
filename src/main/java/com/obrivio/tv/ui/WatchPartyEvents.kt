/*
 * Collects events until cancelled and passes each to handleRemoteWpEvent in arrival order.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.watchparty.RemoteWatchPartyManager

internal suspend fun PlayerActivity.collectWatchPartyEvents(): Nothing {
        RemoteWatchPartyManager.events.collect { handleRemoteWpEvent(it) }
    }
