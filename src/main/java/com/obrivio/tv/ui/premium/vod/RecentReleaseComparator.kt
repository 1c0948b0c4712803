/*
 * Orders pairs by their Int second value, largest first, so 2021 sorts before 2019.
 */
package com.obrivio.tv.ui.premium.vod

fun <T> compareByRecentYear(): Comparator<Pair<T, Int>> = compareByDescending { it.second }
