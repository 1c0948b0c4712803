package com.obrivio.tv.ui

import com.obrivio.tv.network.TmdbClient
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Loads the actor list with headshots for a series.
 *
 * [resolvedIdLog] receives the TMDB ID that was used (empty when none was found).
 */
class TmdbCastLoader(
    private val token: String,
    private val tmdbId: String,
    private val activity: SeriesDetailsActivity,
    private val resolvedIdLog: Ref.ObjectRef<String>
) {
    /**
     * Fetches up to 20 cast entries.
     *
     * - Resolves the ID via `resolveTmdbSeriesId` when [tmdbId] is blank.
     * - Returns `emptyList()` when no ID is found or on any failure.
     */
    suspend fun load(): List<TmdbClient.ActorHeadshot> {
        return try {
            val tmdb = TmdbClient(token)
            val id = tmdbId.takeIf { it.isNotBlank() }
                ?: activity.resolveTmdbSeriesId(token)
            // This is set before the blank check, so the log reads empty when no ID was found. It
            // stays set if getTvCast later fails.
            resolvedIdLog.element = id.orEmpty()
            if (id.isNullOrBlank()) emptyList()
            else tmdb.getTvCast(id, 20)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Other errors end as an empty list; cancellation is passed on to the caller.
            emptyList()
        }
    }
}
