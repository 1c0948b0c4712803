/*
 * Orders VodItems by comingSoon in ascending order, comparing a before b, so smaller values come
 * first.
 */
package com.obrivio.tv.ui.premium.vod

class FeaturedBannerComingSoon<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as com.obrivio.tv.data.VodItem).comingSoon, (b as com.obrivio.tv.data.VodItem).comingSoon)
    }
}
