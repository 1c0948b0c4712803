/*
 * Reacts to home UI states by loading a new http backdrop into the fragment's hero view through
 * Coil, but only when the state's selected item has the same id as the fragment's current
 * selection. The loaded URL is stored on the fragment, so later emissions with the same backdrop
 * enqueue nothing. Every emission ends by refreshing the debug overlay.
 */
package com.obrivio.tv.ui.fire

import coil.request.CachePolicy
import coil.request.ImageRequest
import com.obrivio.tv.ui.fire.state.FireHomeUiState
import kotlinx.coroutines.flow.FlowCollector

internal class HomeDataStateCollector(
    private val fragment: FireHomeFragment,
) : FlowCollector<FireHomeUiState> {
    override suspend fun emit(state: FireHomeUiState) {
        // Nothing loads without a fragment selection, and a state whose item id differs from it
        // leaves the hero image unchanged.
        fragment.selectedItem?.let { selected ->
            if (state.selectedItem?.id == selected.id) {
                val backdrop = state.heroBackdropUrl.trim()
                if (backdrop.startsWith("http", ignoreCase = true) && backdrop != fragment.debugBackdropPath) {
                    val debugChoice = FireImageChoice(
                        url = backdrop,
                        source = FireImageSource.TMDB_BACKDROP,
                        scale = "FIT",
                        cacheKey = "tmdb:backdrop:${backdrop.hashCode()}:w1280",
                    )
                    fragment.imageLoader.enqueue(
                        ImageRequest.Builder(fragment.requireContext())
                            .data(backdrop)
                            .size(960, 540)
                            .memoryCacheKey(debugChoice.cacheKey)
                            .diskCacheKey(debugChoice.cacheKey)
                            .memoryCachePolicy(CachePolicy.ENABLED)
                            .diskCachePolicy(CachePolicy.ENABLED)
                            .crossfade(false)
                            .target(fragment.heroBackdrop)
                            .build(),
                    )
                    // Storing the URL after enqueueing is what makes the check above skip repeats.
                    fragment.debugBackdropPath = backdrop
                }
            }
        }
        // This runs even when no image was requested.
        fragment.updateDebugOverlay()
    }
}
