/*
 * Orders items by trending score, highest first. Ids missing from scores count as 0.0.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.data.VodItem

fun compareByCarriedTrending(scores: Map<String, Double>): Comparator<VodItem> = compareByDescending { scores[it.id] ?: 0.0 }
