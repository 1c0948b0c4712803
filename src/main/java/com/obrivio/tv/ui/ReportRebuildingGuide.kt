package com.obrivio.tv.ui

// Progress phase reported while the guide is rebuilt.
internal fun reportRebuildingGuide(onPhase: (String) -> Unit) {
    // Calls onPhase exactly once with this label and nothing else.
    onPhase("Rebuilding guide…")
}
