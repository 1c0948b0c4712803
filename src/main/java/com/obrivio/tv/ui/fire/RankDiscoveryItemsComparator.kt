/*
 * Orders scored pairs by their Int, highest first; equal scores tie.
 */
package com.obrivio.tv.ui.fire

import kotlin.Pair

class RankDiscoveryItemsComparator<T> : Comparator<Pair<T, Int>> {
        override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int = compareValues(b.second, a.second)
    }
