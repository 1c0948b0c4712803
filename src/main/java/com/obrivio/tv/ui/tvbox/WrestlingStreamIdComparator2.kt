package com.obrivio.tv.ui.tvbox

import java.util.Comparator

// Orders pairs by their Long second component.
class WrestlingStreamIdComparator2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Elements must be Pairs; anything else throws ClassCastException here.
        val ai = (a as Pair<*, Long>).second
        val bi = (b as Pair<*, Long>).second
        return compareValues(ai, bi)
    }
}
