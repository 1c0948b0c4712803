/*
 * Loads items for a skeleton row's category; errors are not caught here.
 */
package com.obrivio.tv.ui.fire

internal suspend fun FireHomeFragment.hydrateSkeletonRow(
    mode: FireBrowseMode,
    row: FireRowSection
): List<FireContentItem> {
    return providerRepo.hydrateCategoryRow(mode, row.categoryId, 20)
}
