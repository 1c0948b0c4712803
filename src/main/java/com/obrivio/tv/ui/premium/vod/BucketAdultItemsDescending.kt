/*
 * Orders map entries by the size of their list value, largest first: sizes 2 and 5 put 5 ahead.
 */
package com.obrivio.tv.ui.premium.vod

class BucketAdultItemsDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Map.Entry<*, List<*>>).value.size, (a as Map.Entry<*, List<*>>).value.size)
    }
}
