package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.TmdbClient

/** Looks up a show's airing info via TMDB (best-effort) and returns its short
 *  airing tag, or null when there is no token or no info. */
internal fun CollectionDetailActivity.airingTagFor(tmdbId: String): String? {
    // A failure while reading preferences counts as having no token, so the result is null without
    // a network call.
    val token = runCatching { AppPreferences.get(applicationContext).tmdbReadToken.trim() }
        .getOrNull().orEmpty()
    if (token.isBlank()) return null
    // Any exception from the lookup also gives null.
    val info = runCatching { TmdbClient(token).getTvAiringInfo(tmdbId) }.getOrNull() ?: return null
    return shortAiringTag(info)
}
