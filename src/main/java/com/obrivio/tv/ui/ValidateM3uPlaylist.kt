package com.obrivio.tv.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Probes the playlist URL on the IO dispatcher.
internal suspend fun validateM3uPlaylist(activity: CredentialsActivity, m3u: String): Result<Unit> =
    withContext(Dispatchers.IO) { activity.validateM3uUrl(m3u) }
