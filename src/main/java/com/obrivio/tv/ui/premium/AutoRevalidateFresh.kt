/*
 * Fetches fresh series info from the provider and yields null on any failure.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.XtreamClient

    internal suspend fun PremiumSeriesDetailsActivity.autoRevalidateFresh(): XtreamClient.SeriesInfoResponse? {
        return try {
            val (url, user, pass) = resolveCreds()
            // Any blank credential skips the network call and returns null.
            if (url.isBlank() || user.isBlank() || pass.isBlank()) return null
            val client = XtreamClient(url, user, pass)
            client.getSeriesInfoWithDetails(providerSeriesId).getOrNull()
        } catch (_: Throwable) {
            null
        }
    }
