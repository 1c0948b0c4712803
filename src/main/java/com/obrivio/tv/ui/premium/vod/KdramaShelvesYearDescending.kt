/*
 * Orders VodItems by the year kdramaShelvesYr derives from yearById, newest first, since b is
 * compared before a.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem

class KdramaShelvesYearDescending<T>(private val yearById: HashMap<*, *>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(kdramaShelvesYr(yearById, b as VodItem), kdramaShelvesYr(yearById, a as VodItem))
    }
}
