/*
 * Ranks VodItems by the kdramaShelvesScore computed from scoreOf, highest first, because swapping
 * b and a reverses compareValues.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem

class KdramaShelvesScoreDescending<T>(private val scoreOf: HashMap<*, *>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(kdramaShelvesScore(scoreOf, b as VodItem), kdramaShelvesScore(scoreOf, a as VodItem))
    }
}
