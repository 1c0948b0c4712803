/*
 * Orders VodItems alphabetically by lowercased name, so "abc" and "ABC" compare as equal.
 */
package com.obrivio.tv.ui.premium.vod

class BucketAdultItemsByName<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as com.obrivio.tv.data.VodItem).name.lowercase(), (b as com.obrivio.tv.data.VodItem).name.lowercase())
    }
}
