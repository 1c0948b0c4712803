/*
 * One entry of the adapter's row; kind selects its layout, image size and cropping, defaulting to
 * CAST.
 */
package com.obrivio.tv.ui.fire

internal data class FireDetailsMoreEntry(
    val title: String,
    val subtitle: String = "",
    val imageUrl: String = "",
    val item: FireContentItem? = null,
    val kind: Kind = Kind.CAST,
) {
    enum class Kind { CAST, CARD, POSTER }
}
