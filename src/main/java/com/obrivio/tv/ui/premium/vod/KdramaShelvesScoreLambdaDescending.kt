/*
 * Orders VodItems from the largest kdramaShelvesScore to the smallest, scoring each item against
 * the scoreOf map it was built with.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem

class KdramaShelvesScoreLambdaDescending<T>(private val scoreOf: HashMap<*, *>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(kdramaShelvesScore(scoreOf, b as VodItem), kdramaShelvesScore(scoreOf, a as VodItem))
    }
}
