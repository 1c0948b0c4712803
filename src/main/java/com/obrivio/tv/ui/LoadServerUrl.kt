/*
 * Returns the remote server URL, or the text "n/a" if fetching it throws.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.ui.remote.RemoteServerManager

internal suspend fun loadServerUrl(): String = runCatching { RemoteServerManager.getServerUrl() }.getOrDefault("n/a")
