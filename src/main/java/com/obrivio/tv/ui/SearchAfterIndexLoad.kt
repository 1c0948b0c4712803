/*
 * Reruns the current search once the index has loaded.
 */
package com.obrivio.tv.ui

internal suspend fun searchAfterIndexLoad(s: SearchActivity) {
    s.runSearchNow()
}
