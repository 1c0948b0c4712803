/*
 * Holds a quick tab's title, optional icon (0 means none) and action.
 */
package com.obrivio.tv.ui

data class QuickTabItem(
    val title: String,
    val iconRes: Int = 0,
    val action: () -> Unit
)
