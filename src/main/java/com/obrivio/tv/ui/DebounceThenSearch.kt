package com.obrivio.tv.ui

import kotlinx.coroutines.delay

/**
 * Debounced search: wait for typing to settle, then execute.
 */
internal suspend fun SearchActivity.debounceThenSearch() {
    // If this coroutine is cancelled during the delay, runSearchNow never runs.
    delay(200L)
    runSearchNow()
}
