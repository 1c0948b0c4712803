/*
 * Searches for a person by name, then fetches their details; returns null when nothing matches or
 * anything throws.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.network.TmdbClient

internal suspend fun fetchActorInfo(token: String, name: String): TmdbClient.PersonInfo? {
    return try {
        val client = TmdbClient(token)
        val personId = client.searchPersonId(name) ?: return null
        client.getPerson(personId)
    } catch (_: Throwable) { null }
}
