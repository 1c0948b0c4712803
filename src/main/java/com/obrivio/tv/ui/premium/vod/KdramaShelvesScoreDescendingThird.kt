/*
 * Compares VodItems by kdramaShelvesScore over scoreOf with b first, which yields
 * highest-score-first order, and equal scores tie.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem

class KdramaShelvesScoreDescendingThird<T>(private val scoreOf: HashMap<*, *>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(kdramaShelvesScore(scoreOf, b as VodItem), kdramaShelvesScore(scoreOf, a as VodItem))
    }
}
