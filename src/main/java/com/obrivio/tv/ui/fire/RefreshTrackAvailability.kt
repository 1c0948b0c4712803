/*
 * Updates series-tracking availability and action labels only while the target is still selected.
 */
package com.obrivio.tv.ui.fire

internal fun FireHomeFragment.refreshTrackAvailability(target: FireContentItem, status: String) {
    if (!isAdded) return
    if (selectedItem?.id == target.id) {
        selectedCanTrackSeries = isTrackableStatus(status)
        applyActionLabels(target)
    }
}
