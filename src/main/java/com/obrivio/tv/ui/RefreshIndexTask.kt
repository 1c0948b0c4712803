/*
 * Restores the refresh button's label and enabled state, then reruns the search.
 */
package com.obrivio.tv.ui

internal suspend fun refreshIndexTask(s: SearchActivity) {
    s.searchRefresh.text = "↻  Refresh Index"
    s.searchRefresh.isEnabled = true
    s.runSearchNow()
}
