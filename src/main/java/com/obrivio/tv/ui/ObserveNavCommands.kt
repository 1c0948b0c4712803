package com.obrivio.tv.ui

import com.obrivio.tv.admin.NavigationCommandBus

/**
 * Observe navigation commands (e.g., yield playback).
 */
internal suspend fun PlayerActivity.observeNavCommands() {
    // Suspends while collecting; cancelling the calling coroutine stops observation.
    NavigationCommandBus.flow.collect(NavCommandCollector(this))
}
