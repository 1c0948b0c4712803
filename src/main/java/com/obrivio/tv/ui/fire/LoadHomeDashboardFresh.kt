/*
 * Builds the home dashboard state, returning null if building throws.
 */
package com.obrivio.tv.ui.fire

private suspend fun FireHomeFragment.loadHomeDashboardFresh(): FireHomeState? {
    return runCatching {
        providerRepo.buildHomeDashboardState()
    }.getOrNull()
}
