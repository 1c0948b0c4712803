package com.obrivio.tv.ui.fire

internal class FireTmdbEnrichmentService {

    /**
     * Keeps the HTTP status beside the parsed fields; tagline, content rating and genre names
     * default to empty.
     */
    private data class DetailsResult(
        val httpCode: Int,
        val title: String,
        val overview: String,
        val backdropUrl: String,
        val posterUrl: String,
        val year: String,
        val rating: String,
        val runtimeOrSeasons: String,
        val genreIds: List<Int>,
        val tagline: String = "",
        val contentRating: String = "",
        val genreNames: List<String> = emptyList(),
    )

    /**
     * Logo and trailer may be null; matchSource defaults to "none".
     */
    private data class EnrichmentBundle(
        val item: FireContentItem,
        val logoUrl: String?,
        val trailerKey: String?,
        val videosCount: Int = 0,
        val detailsEndpointUsed: String = "",
        val videosEndpointUsed: String = "",
        val matchSource: String = "none",
    )

}
