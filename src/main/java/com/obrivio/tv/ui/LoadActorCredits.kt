/*
 * Fetches an actor's movie credits, using a fresh cached filmography before asking TMDB, and
 * stores the resolved person id on the activity.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.ActorFilmographyCache
import com.obrivio.tv.network.TmdbClient

internal suspend fun loadActorCredits(
    tmdbToken: String,
    s: SearchActivity,
    context: android.content.Context
): List<TmdbClient.PersonMovieCredit> {
    val client = TmdbClient(tmdbToken)
    // A stored id skips the name search, and a failed search gives a blank id, which returns no
    // credits.
    val personId = s.actorTmdbId.ifBlank {
        runCatching { client.searchPersonId(s.actorName) }.getOrNull().orEmpty()
    }
    if (personId.isBlank()) return emptyList()
    s.actorTmdbId = personId
    val cached = runCatching { ActorFilmographyCache.get(context, personId) }.getOrNull()
    if (cached != null && cached.isFresh()) return cached.items
    val fresh = runCatching { client.getPersonMovieCredits(personId) }.getOrNull().orEmpty()
    // Only a non-empty result is cached, so an empty or failed fetch never replaces stored
    // credits.
    if (fresh.isNotEmpty()) {
        runCatching { ActorFilmographyCache.put(context, personId, fresh) }
    }
    // Falls back to stale cached credits when the fresh lookup returns nothing
    return fresh.ifEmpty { cached?.items.orEmpty() }
}
