/*
 * Immutable record for one catalog entry; only id, name and categoryId are required, and every
 * other field defaults to an empty string, null, false, "primary-xtream" or an empty list.
 */
package com.obrivio.tv.data

/**
 * Being a data class, equality and hashCode compare all sixteen fields, and copy() changes single
 * fields while keeping the rest.
 */
data class VodItem(
    val id: String,
    val name: String,
    val categoryId: String,
    val streamType: String = "",
    val coverUrl: String? = null,
    val containerExtension: String? = null,
    val synopsis: String? = null,
    val status: String? = null,
    val returnToAirDate: String? = null,
    val subtitle: String? = null,
    val playableUrl: String = "",
    val sourceProviderId: String = "primary-xtream",
    val tmdbId: String = "",
    val comingSoon: Boolean = false,
    val genres: List<String> = emptyList(),
    val audioTag: String = ""
)
