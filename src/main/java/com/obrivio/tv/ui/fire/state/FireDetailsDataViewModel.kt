/*
 * Drives a details screen for one provider item. bind first publishes a state built from the
 * item's own metadata, then a background job asks the enrichment repository for richer data and
 * updates the backdrop and status. Each change replaces the single state flow value with a copy,
 * so observers always see whole snapshots. setTrailerState changes only the trailer field.
 */
package com.obrivio.tv.ui.fire.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obrivio.tv.domain.media.EnrichmentRepository
import com.obrivio.tv.domain.media.EnrichmentStatus
import com.obrivio.tv.domain.media.ProviderItem
import com.obrivio.tv.domain.media.TrailerState
import com.obrivio.tv.ui.fire.data.FireEnrichmentDomainRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FireDetailsDataViewModel(app: Application) : AndroidViewModel(app) {
    private val enrichmentRepository: EnrichmentRepository = FireEnrichmentDomainRepository(app)
    private val _uiState = MutableStateFlow(FireDetailsUiState())
    val uiState: StateFlow<FireDetailsUiState> = _uiState.asStateFlow()
    private var enrichJob: Job? = null

    fun bind(item: ProviderItem) {
        // Only one enrichment runs at a time, because cancelling the previous job keeps a slower
        // earlier item from writing into the new item's state.
        enrichJob?.cancel()
        _uiState.value = FireDetailsUiState(
            item = item,
            heroBackdropUrl = item.providerMetadata["backdropUrl"] ?: "",
            trailerState = TrailerState.IDLE,
            enrichmentStatus = EnrichmentStatus.CACHED
        )
        enrichJob = viewModelScope.launch(Dispatchers.IO) {
            _uiState.value = _uiState.value.copy(enrichmentStatus = EnrichmentStatus.HYDRATING)
            val enriched = enrichmentRepository.enrich(item)
            // Throws if this job was cancelled while enrich ran, so a result for a replaced item
            // is dropped.
            ensureActive()
            // A null result marks the status FAILED and keeps the provider backdrop that bind set.
            if (enriched == null) {
                _uiState.value = _uiState.value.copy(enrichmentStatus = EnrichmentStatus.FAILED)
                return@launch
            }

            // Fall back to the provider's own backdrop when the enrichment has none
            _uiState.value = _uiState.value.copy(
                heroBackdropUrl = enriched.backdropUrl.ifBlank {
                    item.providerMetadata["backdropUrl"] ?: ""
                },
                enrichmentStatus = EnrichmentStatus.CACHED
            )
        }
    }

    fun setTrailerState(state: TrailerState) {
        _uiState.value = _uiState.value.copy(trailerState = state)
    }
}
