/*
 * Sets series trackability from a status string and refreshes the actions.
 */
package com.obrivio.tv.ui.fire

private suspend fun FireDetailsActivity.applyTrackAvailability(status: String) {
    if (isFinishing || isDestroyed) return
    canTrackSeries = isTrackableStatus(status)
    refreshActions()
}
