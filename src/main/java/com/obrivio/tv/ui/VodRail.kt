/*
 * Pairs a rail title with the VodItem list shown in that row.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.VodItem

data class VodRail(
    val title: String,
    val items: List<VodItem>
)
