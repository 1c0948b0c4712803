package com.obrivio.tv.ui

import com.obrivio.tv.data.VodItem

/** Where the library's search pool comes from. */
internal object VodLibraryRepo {
    /** The series search pool: every series of the loaded and cached categories. */
    fun snapshot(activity: VodLibraryActivity): List<VodItem> = activity.buildSeriesSearchPool()
}
