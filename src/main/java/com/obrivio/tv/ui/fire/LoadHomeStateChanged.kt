/*
 * Asks the provider repository whether a mode's catalog has changed.
 */
package com.obrivio.tv.ui.fire

internal suspend fun FireHomeFragment.loadHomeStateChanged(mode: FireBrowseMode): Boolean {
    return providerRepo.hasProviderCatalogChanged(mode = mode)
}
