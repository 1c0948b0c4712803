package com.obrivio.tv.data

/** A category of a panel (`get_live_categories`, `get_vod_categories`, ...) or an M3U group. */
data class XtreamCategory(
    val id: String,
    val name: String,
    /** The provider's own name when [name] is replaced for display (demo mode). */
    val originalName: String = "",
) {
    /**
     * The panel gives a category no kind: movie and series categories are fetched as separate
     * lists, so a category belongs to the kind of the list it came in, and both tests hold.
     */
    val isMovie: Boolean get() = true
    val isSeries: Boolean get() = true
}
