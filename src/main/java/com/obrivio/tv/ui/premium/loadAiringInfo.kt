package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.TmdbClient

/**
 * Returns (airing badge, binge-hours line), or null when there is no
 * TMDB read token or no airing info could be fetched.
 */
internal suspend fun PremiumSeriesDetailsActivity.loadAiringInfo(
    id: String,
): Pair<Pair<String, Int?>?, String?>? {
    // A preferences failure counts as no token; whitespace-only tokens become blank.
    val token = try {
        AppPreferences.get(this).tmdbReadToken.trim()
    } catch (e: Throwable) { "" }
    if (token.isBlank()) return null
    val info = try {
        TmdbClient(token).getTvAiringInfo(id)
    } catch (e: Throwable) {
        null
    }
    // A throwing fetch and a null result both stop here.
    if (info == null) return null
    val badge = airingBadgeFor(info)
    val binge = bingeHoursLine(info)
    return Pair(badge, binge)
}
