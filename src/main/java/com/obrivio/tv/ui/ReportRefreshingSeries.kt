package com.obrivio.tv.ui

// Progress phase reported while series are refreshed.
internal fun reportRefreshingSeries(onPhase: (String) -> Unit) {
    // Calls onPhase once with this fixed label and performs no work.
    onPhase("Refreshing series…")
}
