/*
 * Sorts VodItems in descending kdramaShelvesScore order using scoreOf, so an item scoring 8 comes
 * before one scoring 3.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem

class KdramaShelvesScoreDescendingSecond<T>(private val scoreOf: HashMap<*, *>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(kdramaShelvesScore(scoreOf, b as VodItem), kdramaShelvesScore(scoreOf, a as VodItem))
    }
}
