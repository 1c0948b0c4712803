/*
 * Holds one titled row of content items with its row type and an optional category id.
 */
package com.obrivio.tv.ui.fire

data class FireRowSection(
    val type: FireRowType,
    val title: String,
    val items: List<FireContentItem>,
    val categoryId: String = "",
)
