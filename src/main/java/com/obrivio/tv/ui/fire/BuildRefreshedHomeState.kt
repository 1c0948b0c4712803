/*
 * Rebuilds the home state for a mode, yielding null on any failure.
 */
package com.obrivio.tv.ui.fire

internal suspend fun FireHomeFragment.buildRefreshedHomeState(
    mode: FireBrowseMode
): FireHomeState? {
    return runCatching {
        providerRepo.buildHomeState(mode, true)
    }.getOrNull()
}
