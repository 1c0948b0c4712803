/*
 * Fetches fresh series info for providerSeriesId with resolved credentials, and blank credentials,
 * exceptions or a failed result all yield null.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.network.XtreamClient

internal suspend fun PremiumSeriesDetailsActivity.loadSeriesFresh(): XtreamClient.SeriesInfoResponse? {
        return try {
            val (url, user, pass) = resolveCreds()
            if (url.isBlank() || user.isBlank() || pass.isBlank()) return null
            XtreamClient(url, user, pass).getSeriesInfoWithDetails(providerSeriesId).getOrNull()
        } catch (_: Throwable) {
            null
        }
    }
