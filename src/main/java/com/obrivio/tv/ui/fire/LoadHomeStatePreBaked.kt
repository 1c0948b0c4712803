/*
 * Loads stored enriched rows for a mode, or null if loading throws.
 */
package com.obrivio.tv.ui.fire

import kotlin.runCatching

internal suspend fun FireHomeFragment.loadHomeStatePreBaked(mode: FireBrowseMode): List<FireRowSection>? {
    return runCatching { enrichedRowsStore.load(mode) }.getOrNull()
}
