package com.obrivio.tv.watchparty

import kotlinx.coroutines.CoroutineScope

// Asks the registered provider whether playback is running; null when no provider is set.
internal val playing: suspend CoroutineScope.() -> Boolean? = playing@{
    // The local copy ensures the provider invoked is the one checked here.
    val provider = RemoteWatchPartyManager.isPlayingProvider ?: return@playing null
    provider()
}
