package com.obrivio.tv.ui.tvbox

import java.util.Comparator

// Orders pairs by their Int second component.
class CategoryOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Elements must be Pairs; anything else throws ClassCastException here.
        val ap = (a as Pair<*, Int>).second
        val bp = (b as Pair<*, Int>).second
        return compareValues(ap, bp)
    }
}
