/*
 * Reruns the current search after the index failed to load.
 */
package com.obrivio.tv.ui

internal suspend fun searchAfterIndexLoadFailure(s: SearchActivity) {
    s.runSearchNow()
}
