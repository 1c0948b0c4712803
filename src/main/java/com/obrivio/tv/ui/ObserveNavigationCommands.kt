/*
 * Routes remote navigation commands from NavigationCommandBus to the activity's D-pad, back and
 * navigation handlers, and handles HD-preferred requests for the selected episode. collect
 * suspends for as long as the calling coroutine lives and handles one command at a time. An HD
 * request reads selectedSnapshot and runs a VPS lookup off the main thread. On success it swaps
 * the snapshot's stream URL and starts playback, reporting each stage through
 * updateHdPreferredStatus.
 */
package com.obrivio.tv.ui

import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.admin.NavigationCommandBus
import com.obrivio.tv.data.VodUrlResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun SeriesDetailsActivity.observeNavigationCommands() {
    NavigationCommandBus.flow.collect { command ->
        when (command) {
            NavigationCommandBus.NavCommand.DpadLeft -> onDpadLeftRequested()
            NavigationCommandBus.NavCommand.DpadRight -> onDpadRightRequested()
            NavigationCommandBus.NavCommand.DpadUp -> onDpadUpRequested()
            NavigationCommandBus.NavCommand.DpadDown -> onDpadDownRequested()
            NavigationCommandBus.NavCommand.DpadCenter -> onDpadCenterRequested()
            NavigationCommandBus.NavCommand.Back -> onBackRequested()
            is NavigationCommandBus.NavCommand.NavigateTo -> when (command.screen) {
                "home_screen" -> backToHome()
                "series_menu" -> backToSeriesMenu(null)
                else -> backToHome()
            }
            NavigationCommandBus.NavCommand.RequestHdSeriesEpisodeUrl -> {
                // The snapshot is copied into a local, so the lookup and playback use the values
                // from request time even if selectedSnapshot changes meanwhile.
                val snap = selectedSnapshot
                if (snap == null) {
                    updateHdPreferredStatus("Open an episode before using HD preferred.")
                } else {
                    updateHdPreferredStatus("Opening preferred-quality lookup via VPS…")
                    // The lookup runs in its own coroutine, so the collector keeps receiving
                    // commands while it waits.
                    lifecycleScope.launch {
                        val resolved = withContext(Dispatchers.IO) {
                            runCatching {
                                // Failures become null, and the current stream URL is passed as
                                // the exclusion set.
                                VodUrlResolver.resolveHdFallbackSeriesEpisodeUrlWithProbeResults(
                                    context = this@observeNavigationCommands,
                                    seriesTitle = snap.seriesName,
                                    season = snap.selectedSeason,
                                    episode = snap.selectedEpisode,
                                    hdCache = null,
                                    exclude = setOf(snap.streamUrl)
                                )
                            }.getOrNull()
                        }

                        if (resolved == null || resolved.url.isBlank()) {
                            updateHdPreferredStatus("No higher quality alternate found from VPS lookup.\n\n${resolved?.summary ?: "VPS lookup failed"}")
                        } else {
                            // Because the snapshot is updated first, a repeated HD request
                            // excludes this new URL rather than the one it replaced.
                            selectedSnapshot = snap.copy(streamUrl = resolved.url)
                            updateHdPreferredStatus("Trying preferred URL in player…\n\n${resolved.summary}")
                            // The synopsis uses a non-blank TMDB overview before the provider
                            // synopsis, and the runtime uses the movie value before the episode
                            // one.
                            play(
                                selectedUrl = resolved.url,
                                title = applySeasonEpisodeToEpisodeTmdbTitle(snap.selectedEpisodeTmdbTitle),
                                synopsis = snap.selectedEpisodeTmdbOverview?.ifBlank { null } ?: snap.selectedEpisodeSynopsis,
                                runtimeMinutes = snap.selectedMovieRuntimeMinutes ?: snap.selectedEpisodeRuntimeMinutes,
                                releaseYear = snap.movieReleaseYear?.takeIf { it.isNotBlank() },
                                tmdbPosterUrl = snap.tmdbPosterUrl,
                                episodeThumbnailUrl = snap.selectedEpisodeThumbnailUrl,
                                movieTmdbId = snap.movieTmdbId,
                                headerTitle = snap.seriesName,
                                episodeHash = null
                            )
                        }
                    }
                }
            }
            else -> Unit
        }
    }
}
