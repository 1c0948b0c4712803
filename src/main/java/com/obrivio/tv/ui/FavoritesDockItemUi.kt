package com.obrivio.tv.ui

/**
 * Immutable model for one favourites dock entry. Only id, title and posterUrl must be given, and
 * every other field has a default, such as type "movie" or updatedAtMs 0.
 */
data class FavoritesDockItemUi(
    val id: String,
    val title: String,
    val posterUrl: String,
    val type: String = "movie",
    val mode: String? = null,
    val categoryId: String? = null,
    val guidePosition: Int = 0,
    val containerExt: String? = null,
    val isNew: Boolean = false,
    val isFavorite: Boolean = false,
    val isWatchLater: Boolean = false,
    val updatedAtMs: Long = 0L,
)
