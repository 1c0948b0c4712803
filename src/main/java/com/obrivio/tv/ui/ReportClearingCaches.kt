package com.obrivio.tv.ui

// Progress phase reported while old caches are cleared.
internal fun reportClearingCaches(onPhase: (String) -> Unit) {
    // Calls onPhase exactly once with this fixed label and nothing else.
    onPhase("Clearing old caches…")
}
