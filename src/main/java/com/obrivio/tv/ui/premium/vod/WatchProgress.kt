/*
 * Plain class rather than a data class, so two instances with equal fields are not equal.
 */
package com.obrivio.tv.ui.premium.vod

class WatchProgress(val id: String, val frac: Float, val updatedAt: Long, val title: String)
