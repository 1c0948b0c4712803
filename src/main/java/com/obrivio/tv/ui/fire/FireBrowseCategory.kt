/*
 * Holds a browse category's id, title and item count, defaulting to zero.
 */
package com.obrivio.tv.ui.fire

data class FireBrowseCategory(
    val id: String,
    val title: String,
    val itemCount: Int = 0
)
