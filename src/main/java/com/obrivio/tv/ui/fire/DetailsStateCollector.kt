/*
 * Collects details UI states and, when a state carries a new web backdrop URL, stores it on the
 * activity's item and loads the chosen hero still into the hero image view. States whose backdrop
 * is blank, not starting with http, or unchanged do nothing, so repeated emissions don't enqueue
 * the same image again.
 */
package com.obrivio.tv.ui.fire

import coil.request.CachePolicy
import coil.request.ImageRequest
import com.obrivio.tv.ui.fire.state.FireDetailsUiState
import kotlinx.coroutines.flow.FlowCollector

private class DetailsStateCollector(
    private val host: FireDetailsActivity,
) : FlowCollector<FireDetailsUiState> {

    override suspend fun emit(state: FireDetailsUiState) {
        with(host) {
            val heroBackdropUrl = state.heroBackdropUrl.trim()
            if (heroBackdropUrl.startsWith("http", ignoreCase = true) && heroBackdropUrl != item.backdropUrl) {
                item = item.copy(backdropUrl = heroBackdropUrl)
                // The still is chosen from the updated item, so the choice sees the new backdrop.
                val still = FireImagePolicy.choose(item, FireImageSlot.HERO_RIGHT_16X9)
                imageLoader.enqueue(
                    ImageRequest.Builder(this)
                        .data(still.url)
                        .size(960, 540)
                        .memoryCacheKey(still.cacheKey)
                        .diskCacheKey(still.cacheKey)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .crossfade(false)
                        .target(heroStill)
                        .build(),
                )
            }
        }
    }
}
