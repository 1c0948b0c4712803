package com.obrivio.tv.data

/** A category of a panel (`get_live_categories`, `get_vod_categories`, ...) or an M3U group. */
data class XtreamCategory(
    val id: String,
    val name: String,
)
