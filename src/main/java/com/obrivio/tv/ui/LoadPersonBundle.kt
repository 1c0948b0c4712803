package com.obrivio.tv.ui

import android.content.Context

import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.TmdbClient

/**
 * Best-effort TMDB person bundle for the header. Returns null when no TMDB
 * read token is set, no person id can be found, or any call fails. Never
 * throws.
 */
internal suspend fun loadPersonBundle(
    ctx: Context,
    actorTmdbId: String,
    clean: String
): TmdbClient.PersonBundle? = try {
    // Trimmed so a whitespace-only token counts as unset and no network call is made.
    val token = AppPreferences.get(ctx).getTmdbReadToken().trim()
    if (token.isBlank()) null
    else {
        val c = TmdbClient(token)
        // Use the given person id; otherwise look it up by name, then
        // make the same bundle call.
        val pid = actorTmdbId.trim().ifBlank { c.searchPersonId(clean) ?: "" }
        // A blank id means the name search found nobody, so no bundle call is made.
        if (pid.isNotBlank()) c.getPersonBundle(pid) else null
    }
} catch (t: Throwable) {
    null
}
