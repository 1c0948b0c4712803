package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ForeignContentFilter
import com.obrivio.tv.data.PerProviderVodCache
import com.obrivio.tv.data.XtreamCategory
import java.util.Locale

/** The categories shown for the active mode after the foreign and hidden-category filters,
 *  sorted by name. */
internal fun VodManagerActivity.visibleCategories(): List<XtreamCategory> {
    // The strict flag drops foreign-looking names even when foreignEnabled would allow them.
    val strict = AppPreferences.get(this).searchForeignFilter
    return allCategories
        .filter { if (mode == PerProviderVodCache.Mode.MOVIES) it.isMovie else it.isSeries }
        .filter { !strict || !ForeignContentFilter.looksForeign(it.name) }
        .filter { ForeignContentFilter.visible(it.name, foreignEnabled, blockedContent, hiddenCats) }
        .sortedWith(compareBy { it.name.lowercase(Locale.getDefault()) })
}
