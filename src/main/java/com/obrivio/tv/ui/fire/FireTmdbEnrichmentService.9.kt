package com.obrivio.tv.ui.fire

internal class FireTmdbEnrichmentService {
    data class MatchReview(
        val providerItemId: String,
        val providerTitle: String,
        val providerOverview: String,
        val providerImageUrl: String,
        val providerBackdropUrl: String,
        val candidateTmdbId: String,
        val candidateTitle: String,
        val candidateYear: String,
        val candidateOverview: String,
        val candidateBackdropUrl: String,
        val candidatePosterUrl: String,
        val confidence: Double,
        val mediaType: String
    )

    /**
     * Candidates built without a site are labelled "YouTube" by default.
     */
    data class TrailerCandidate(
        val key: String,
        val type: String,
        val official: Boolean,
        val site: String = "YouTube"
    )

    /**
     * key is nullable, so a selection can carry a count without any chosen key.
     */
    private data class TrailerSelection(
        val key: String?,
        val count: Int
    )

}
