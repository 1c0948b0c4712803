/*
 * Reports whether a mode's provider catalog changed, treating any failure as unchanged.
 */
package com.obrivio.tv.ui.fire

internal suspend fun FireHomeFragment.hasCatalogChanged(
    mode: FireBrowseMode
): Boolean {
    return runCatching {
        providerRepo.hasProviderCatalogChanged(mode)
    }.getOrDefault(false)
}
