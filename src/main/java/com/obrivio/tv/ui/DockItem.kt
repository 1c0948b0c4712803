/*
 * Holds one dock tile; contentId keys the watched-progress lookup.
 */
package com.obrivio.tv.ui

data class DockItem(
    val label: String,
    val posterUrl: String,
    val contentId: String? = null,
    val onClick: () -> Unit
)
