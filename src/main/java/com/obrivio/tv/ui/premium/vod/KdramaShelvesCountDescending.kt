/*
 * Orders map entries so that the entry holding the longer list comes first; equal sizes tie.
 */
package com.obrivio.tv.ui.premium.vod

class KdramaShelvesCountDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Map.Entry<*, List<*>>).value.size, (a as Map.Entry<*, List<*>>).value.size)
    }
}
