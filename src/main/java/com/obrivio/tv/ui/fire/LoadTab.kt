/*
 * Fills the details screen's more adapter for the selected tab with cast credits, locally matched
 * similar titles, or photo cards, handing each list to submit.
 */
package com.obrivio.tv.ui.fire

import com.obrivio.tv.ui.fire.FireDetailsActivity.MoreTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FireDetailsActivity.loadTab(tab: MoreTab) {
    when (tab) {
        MoreTab.CAST -> {
            // At most 12 credits are requested; each uses the character name as subtitle, falling
            // back to "Cast" when blank.
            val credits = tmdbService.getCastCredits(item, maxItems = 12)
            moreAdapter.submit(
                credits.map { credit ->
                    FireDetailsMoreEntry(
                        title = credit.name,
                        subtitle = credit.character.ifBlank { "Cast" },
                        imageUrl = credit.profileUrl,
                    )
                },
            )
        }

        MoreTab.SIMILAR -> {
            val token = prefs.tmdbReadToken.trim()
            val tmdbId = item.tmdbId.trim()
            // Without a read token or TMDB id, an empty list is submitted and TMDB is not called.
            if (token.isBlank() || tmdbId.isBlank()) {
                moreAdapter.submit(emptyList())
                return
            }
            // The similar lookup does network and index work, so it runs on the IO dispatcher;
            // submit then happens back on the caller's context.
            val similarRows =
                withContext(Dispatchers.IO) {
                    loadSimilarEntries(
                        token = token,
                        tmdbId = tmdbId,
                    )
                }
            moreAdapter.submit(similarRows)
        }

        MoreTab.PHOTOS -> {
            val photos = tmdbService.getPhotoUrls(item, maxItems = 12)
            moreAdapter.submit(
                photos.map { url ->
                    FireDetailsMoreEntry(
                        title = "",
                        imageUrl = url,
                        kind = FireDetailsMoreEntry.Kind.CARD,
                    )
                },
            )
        }
    }
}
