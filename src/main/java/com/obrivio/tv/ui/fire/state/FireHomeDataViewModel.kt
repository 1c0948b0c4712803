/*
 * Holds the Fire home screen state in one StateFlow, fed by a provider repository for content rows
 * and an enrichment repository for per-item details. initialize must run first: it builds both
 * repositories once and uses empty no-op versions for any that fail to construct. load fetches
 * rows on the IO dispatcher and selects the first item of the first row, while onItemFocused
 * replaces the selection. Both then call hydrate, which enriches the selected item in the
 * background and applies the result only if that item is still selected.
 */
package com.obrivio.tv.ui.fire.state

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrivio.tv.domain.media.EnrichmentRepository
import com.obrivio.tv.domain.media.EnrichmentStatus
import com.obrivio.tv.domain.media.MediaType
import com.obrivio.tv.domain.media.ProviderItem
import com.obrivio.tv.domain.media.ProviderRepository
import com.obrivio.tv.domain.media.RowModel
import com.obrivio.tv.domain.media.TmdbEnrichment
import com.obrivio.tv.domain.media.TrailerState
import com.obrivio.tv.ui.fire.FireBrowseMode
import com.obrivio.tv.ui.fire.data.FireEnrichmentDomainRepository
import com.obrivio.tv.ui.fire.data.FireProviderDomainRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FireHomeDataViewModel : ViewModel() {
    companion object {
        private const val TAG = "FIRE_HOME_VM"
    }

    /**
     * Volatile so the unlocked reads in initialize, load and hydrate see the write made inside the
     * synchronized block.
     */
    @Volatile
    private var initialized = false

    /**
     * Starts as the no-op repository, so a load before initialize yields empty rows rather than
     * failing.
     */
    private var providerRepository: ProviderRepository = NoopProviderRepository
    private var enrichmentRepository: EnrichmentRepository = NoopEnrichmentRepository

    private val _uiState = MutableStateFlow(FireHomeUiState())
    val uiState: StateFlow<FireHomeUiState> = _uiState.asStateFlow()

    fun initialize(app: Application) {
        if (initialized) return
        synchronized(this) {
            // Checked again under the lock so two concurrent callers cannot both build the
            // repositories.
            if (initialized) return
            providerRepository = runCatching { FireProviderDomainRepository(app) }
                .onFailure { Log.e(TAG, "Failed to init provider repository", it) }
                .getOrElse { NoopProviderRepository }

            enrichmentRepository = runCatching { FireEnrichmentDomainRepository(app) }
                .onFailure { Log.e(TAG, "Failed to init enrichment repository", it) }
                .getOrElse { NoopEnrichmentRepository }
            // Set only after both repositories are assigned, so a reader that sees true also sees
            // both of them.
            initialized = true
        }
    }

    fun load(mode: FireBrowseMode) {
        if (!initialized) {
            Log.w(TAG, "load($mode) called before initialize; using no-op repositories")
        }
        // Every mode other than MOVIES requests TV rows.
        val type = if (mode == FireBrowseMode.MOVIES) MediaType.MOVIE else MediaType.TV
        viewModelScope.launch(Dispatchers.IO) {
            val rows = runCatching { providerRepository.getRows(type) }
                .onFailure { Log.e(TAG, "load($mode) failed", it) }
                .getOrDefault(emptyList())
            // No rows, or an empty first row, gives null, so the hero backdrop becomes an empty
            // string and hydrate is not called.
            val selected = rows.firstOrNull()?.items?.firstOrNull()
            // Trailer and enrichment status are reset with the new rows, and the hero starts from
            // the provider backdrop until enrichment replaces it.
            _uiState.value = _uiState.value.copy(
                rows = rows,
                selectedItem = selected,
                selectedRow = rows.firstOrNull()?.rowId.orEmpty(),
                heroBackdropUrl = selected?.providerMetadata?.get("backdropUrl").orEmpty(),
                trailerState = TrailerState.IDLE,
                enrichmentStatus = EnrichmentStatus.CACHED,
            )
            selected?.let(::hydrate)
        }
    }

    fun onItemFocused(item: ProviderItem, rowId: String) {
        _uiState.value = _uiState.value.copy(
            selectedItem = item,
            selectedRow = rowId,
            heroBackdropUrl = item.providerMetadata["backdropUrl"].orEmpty(),
            trailerState = TrailerState.IDLE,
            enrichmentStatus = EnrichmentStatus.CACHED,
        )
        // Called after the state update, so hydrate's selected-id check matches this item.
        hydrate(item)
    }

    fun setTrailerState(state: TrailerState) {
        _uiState.value = _uiState.value.copy(trailerState = state)
    }

    /**
     * Runs on the IO dispatcher and moves the status through HYDRATING to CACHED or FAILED, but
     * only for the item that is still selected.
     */
    private fun hydrate(item: ProviderItem) {
        if (!initialized) {
            Log.w(TAG, "hydrate(${item.id}) called before initialize; skipping")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update {
                // Each update compares ids, so if focus moves from A to B, A's late result leaves
                // B's state untouched.
                if (it.selectedItem?.id != item.id) it else it.copy(enrichmentStatus = EnrichmentStatus.HYDRATING)
            }
            val enrichment = runCatching { enrichmentRepository.enrich(item) }
                .onFailure { Log.e(TAG, "hydrate failed for item=${item.id}", it) }
                .getOrNull()
            // Null covers both a thrown enrich and a repository that returns null, as the no-op
            // one does.
            if (enrichment == null) {
                _uiState.update {
                    if (it.selectedItem?.id != item.id) it else it.copy(enrichmentStatus = EnrichmentStatus.FAILED)
                }
                return@launch
            }
            _uiState.update {
                // A blank enrichment backdrop falls back to the provider's backdropUrl, or to an
                // empty string if that is missing too.
                if (it.selectedItem?.id != item.id) it else it.copy(
                    heroBackdropUrl = enrichment.backdropUrl.ifBlank { item.providerMetadata["backdropUrl"].orEmpty() },
                    enrichmentStatus = EnrichmentStatus.CACHED,
                )
            }
        }
    }

    private object NoopProviderRepository : ProviderRepository {
        override suspend fun getRows(mediaType: MediaType): List<RowModel> = emptyList()
    }

    private object NoopEnrichmentRepository : EnrichmentRepository {
        /**
         * Returns no id and the label "NONE"; enrich returns null, so hydrate reports FAILED.
         */
        override suspend fun resolveTmdbId(providerItem: ProviderItem): Pair<String?, String> = null to "NONE"
        override suspend fun enrich(providerItem: ProviderItem): TmdbEnrichment? = null
    }
}
