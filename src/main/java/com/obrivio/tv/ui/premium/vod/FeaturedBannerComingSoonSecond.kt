/*
 * Applies the same ascending comingSoon ordering of VodItems as FeaturedBannerComingSoon, so items
 * with lower comingSoon values lead.
 */
package com.obrivio.tv.ui.premium.vod

class FeaturedBannerComingSoonSecond<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as com.obrivio.tv.data.VodItem).comingSoon, (b as com.obrivio.tv.data.VodItem).comingSoon)
    }
}
