/*
 * Saves a row snapshot for a browse mode, ignoring any save failure.
 */
package com.obrivio.tv.ui.fire

import kotlin.runCatching

internal suspend fun FireHomeFragment.applyEnrichmentBatchSave(
    mode: FireBrowseMode,
    rowsSnapshot: List<FireRowSection>
) {
    runCatching { enrichedRowsStore.save(mode, rowsSnapshot) }
}
