/*
 * Delegates rail building for a fresh guide entry to buildCategoryRailModel.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.GuideCacheEntry

internal fun TvBoxGuideFragment.buildCategoryRails(fresh: GuideCacheEntry) = buildCategoryRailModel(fresh)
