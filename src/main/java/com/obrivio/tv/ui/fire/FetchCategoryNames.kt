/*
 * Returns the repository's category-name map for the given browse mode.
 */
package com.obrivio.tv.ui.fire

private fun FireHomeFragment.fetchCategoryNames(mode: FireBrowseMode): Map<String, String> =
    providerRepo.getCategoryNames(mode)
