package com.obrivio.tv.ui

/**
 * Schedule style options. Unknown ids fall back to [LIST_GRID].
 */
enum class GuideStyle(val id: String) {
    LIST_GRID("list_grid"),
    TIMELINE("timeline");

    companion object {
        /**
         * A null id, or one matching no entry, yields LIST_GRID.
         */
        fun fromId(id: String?): GuideStyle = values().firstOrNull { it.id == id } ?: LIST_GRID
    }
}
