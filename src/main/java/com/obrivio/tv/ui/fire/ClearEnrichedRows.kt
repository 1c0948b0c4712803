/*
 * Clears a mode's enriched rows, wrapping any thrown error in a failed Result.
 */
package com.obrivio.tv.ui.fire

internal fun FireHomeFragment.clearEnrichedRows(
    mode: FireBrowseMode
): Result<Unit> {
    return runCatching { enrichedRowsStore.clear(mode) }
}
