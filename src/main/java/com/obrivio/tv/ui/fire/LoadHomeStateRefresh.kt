/*
 * After three seconds, checks whether the mode's provider catalog changed; if it did, clears
 * stored enriched rows, force-rebuilds and caches the home state, and renders it merged into the
 * current rows.
 */
package com.obrivio.tv.ui.fire

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun FireHomeFragment.loadHomeStateRefresh(requestedMode: FireBrowseMode) {
    delay(3000)
    // Stops if the fragment detached or the mode switched during the wait.
    if (!isAdded || currentMode != requestedMode) return
    val changed = withContext(Dispatchers.IO) {
        loadHomeStateChanged(requestedMode)
    }
    if (!changed) {
        providerRepo.touchCatalogCache(requestedMode)
        return
    }
    // The provider catalog changed, so the stored enriched rows are stale.
    withContext(Dispatchers.IO) {
        loadHomeStateClearEnriched(requestedMode)
    }
    val metricKey = "home.provider_rows_build_${requestedMode.name.lowercase()}"
    val providerRowsStartNs = SystemClock.elapsedRealtimeNanos()
    val refreshedState = providerRepo.buildHomeState(requestedMode, forceRefresh = true)
    // Stored in milliseconds: 2_500_000_000 ns becomes 2500.
    perfSamples[metricKey] = (SystemClock.elapsedRealtimeNanos() - providerRowsStartNs) / 1_000_000L
    storeSessionCache(requestedMode, refreshedState)
    // The rebuilt state stays cached even if the mode switched during the build; only rendering is
    // skipped.
    if (currentMode != requestedMode) return
    renderHomeState(
        requestedMode,
        refreshedState.copy(rows = mergeRowsIncremental(currentRows, refreshedState.rows)),
        "refresh"
    )
}
