/*
 * Reruns the current search after index loading ran out of memory.
 */
package com.obrivio.tv.ui

internal suspend fun searchAfterIndexOutOfMemory(s: SearchActivity) {
    s.runSearchNow()
}
