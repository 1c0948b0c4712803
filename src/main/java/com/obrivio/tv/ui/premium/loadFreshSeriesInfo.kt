package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fresh provider series info for [providerSeriesId].
 *
 * Returns null when any of the resolved credentials is blank or
 * when the request fails or throws.
 */
internal suspend fun PremiumSeriesDetailsActivity.loadFreshSeriesInfo(): XtreamClient.SeriesInfoResponse? =
        withContext(Dispatchers.IO) {
            // resolveCreds also runs inside runCatching, so a throw there gives null too.
            runCatching {
                val (host, user, pass) = resolveCreds()
                // A blank credential skips the network call entirely.
                if (host.isBlank() || user.isBlank() || pass.isBlank()) null
                else XtreamClient(
                    host,
                    user,
                    pass,
                ).getSeriesInfoWithDetails(providerSeriesId).getOrNull()
            }.getOrNull()
        }
