/*
 * Ranks PremiumCollections.Def entries by the taste's genreScore of their genres, highest score
 * first, by scoring b before a.
 */
package com.obrivio.tv.ui.premium.vod

class CollectionShelvesDescending<T>(private val taste: TasteStore.Taste) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(taste.genreScore((b as PremiumCollections.Def).genres), taste.genreScore((a as PremiumCollections.Def).genres))
    }
}
