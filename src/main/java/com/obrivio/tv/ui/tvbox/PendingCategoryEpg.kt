/*
 * Suspends while fetching EPG data for the guide's current category.
 */
package com.obrivio.tv.ui.tvbox

internal suspend fun TvBoxGuideFragment.pendingCategoryEpg() {
    fetchEpgForCurrentCategory()
}
