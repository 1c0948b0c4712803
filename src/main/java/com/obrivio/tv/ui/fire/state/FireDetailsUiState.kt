/*
 * Holds the details screen's immutable state. It starts with no item, and each update is published
 * as a copy through the view model's flow.
 */
package com.obrivio.tv.ui.fire.state

import com.obrivio.tv.domain.media.EnrichmentStatus
import com.obrivio.tv.domain.media.ProviderItem
import com.obrivio.tv.domain.media.TrailerState

data class FireDetailsUiState(
    val item: ProviderItem? = null,
    val heroBackdropUrl: String = "",
    val trailerState: TrailerState = TrailerState.IDLE,
    val enrichmentStatus: EnrichmentStatus = EnrichmentStatus.CACHED
)
