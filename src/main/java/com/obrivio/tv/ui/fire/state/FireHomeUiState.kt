/*
 * Immutable snapshot of the Fire home screen that the view model replaces by copying on each
 * change. The defaults describe an empty screen with nothing selected, an idle trailer and CACHED
 * enrichment status.
 */
package com.obrivio.tv.ui.fire.state

import com.obrivio.tv.domain.media.EnrichmentStatus
import com.obrivio.tv.domain.media.ProviderItem
import com.obrivio.tv.domain.media.RowModel
import com.obrivio.tv.domain.media.TrailerState

data class FireHomeUiState(
    val rows: List<RowModel> = emptyList(),
    val selectedItem: ProviderItem? = null,
    val selectedRow: String = "",
    val heroBackdropUrl: String = "",
    val trailerState: TrailerState = TrailerState.IDLE,
    val enrichmentStatus: EnrichmentStatus = EnrichmentStatus.CACHED,
)
