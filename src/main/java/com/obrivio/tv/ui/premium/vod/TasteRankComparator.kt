/*
 * Orders items by the taste's genre score for their genres, highest first.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem

fun compareByGenreAffinity(taste: TasteStore.Taste): Comparator<VodItem> = compareByDescending { taste.genreScore(it.genres) }
