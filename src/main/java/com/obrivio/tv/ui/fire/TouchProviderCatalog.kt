/*
 * Forwards a mode to the repository's catalog cache touch call.
 */
package com.obrivio.tv.ui.fire

internal fun FireHomeFragment.touchProviderCatalog(mode: FireBrowseMode) {
    providerRepo.touchCatalogCache(mode)
}
