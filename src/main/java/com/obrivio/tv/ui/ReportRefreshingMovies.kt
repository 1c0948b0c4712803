package com.obrivio.tv.ui

// Progress phase reported while movies are refreshed.
internal fun reportRefreshingMovies(onPhase: (String) -> Unit) {
    // Calls onPhase exactly once with this label and returns straight away.
    onPhase("Refreshing movies…")
}
