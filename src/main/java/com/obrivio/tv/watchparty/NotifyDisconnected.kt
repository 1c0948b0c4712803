/*
 * Emits Disconnected on the manager's event flow; callers must be in a coroutine.
 */
package com.obrivio.tv.watchparty

import com.obrivio.tv.watchparty.RemoteWatchPartyManager.Event

internal suspend fun RemoteWatchPartyManager.notifyDisconnected() {
        _events.emit(Event.Disconnected)
    }
