package com.obrivio.tv.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspend wrapper around [LivePlaybackManager.readWatchdogConfig] so
 * [watchdogLoop] can await the config read on Dispatchers.IO.
 */
internal suspend fun readWatchdogConfigAsync(): LivePlaybackManager.WatchdogConfig =
    withContext(Dispatchers.IO) { LivePlaybackManager.readWatchdogConfig() }
