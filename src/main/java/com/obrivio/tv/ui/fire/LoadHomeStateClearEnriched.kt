/*
 * Clears stored enriched rows for a mode, ignoring any failure.
 */
package com.obrivio.tv.ui.fire

import kotlin.runCatching

internal suspend fun FireHomeFragment.loadHomeStateClearEnriched(mode: FireBrowseMode) {
    runCatching { enrichedRowsStore.clear(mode) }
}
