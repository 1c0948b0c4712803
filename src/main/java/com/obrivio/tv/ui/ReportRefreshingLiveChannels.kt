package com.obrivio.tv.ui

// Progress phase reported while live channels are refreshed.
internal fun reportRefreshingLiveChannels(onPhase: (String) -> Unit) {
    // Calls onPhase once with a fixed label and does nothing more.
    onPhase("Refreshing live channels…")
}
