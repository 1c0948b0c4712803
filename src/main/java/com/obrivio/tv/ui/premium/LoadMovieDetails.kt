/*
 * Fetches Xtream VOD info for the movie with credentials from the activity; null if a credential
 * is blank or any step fails.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.XtreamClient

internal suspend fun loadMovieDetails(act: PremiumMovieDetailsActivity): XtreamClient.MediaDetails? =
    runCatching {
        val (host, user, pass) = act.resolveCreds()
        if (host.isNotBlank() && user.isNotBlank() && pass.isNotBlank()) {
            XtreamClient(host, user, pass).getVodInfo(act.providerMovieId).getOrNull()
        } else {
            null
        }
    }.getOrNull()
