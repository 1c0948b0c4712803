package com.obrivio.tv.ui

/** Resolves the inline trailer URL used by [SeriesDetailsActivity.startInlineTrailer]. */
internal class InlineTrailerUrlFetch(
    private val activity: SeriesDetailsActivity,
    private val id: String,
    private val title: String,
) {
    /**
     * Returns null when neither TMDB nor the catalog yields a URL; any exception along the way is
     * swallowed and treated as "not found".
     */
    suspend operator fun invoke(): String? {
        val tok = activity.prefs.tmdbReadToken.trim()
        var tmdbId: String? = activity.tmdbIdForSeries.takeIf { it.isNotBlank() }
        if (tmdbId.isNullOrBlank()) {
            // A failed lookup becomes an empty string, so the TMDB step is skipped and the catalog
            // fallback runs.
            tmdbId = runCatching { activity.resolveTmdbSeriesId(tok) }.getOrNull() ?: ""
        }
        val tid = tmdbId?.takeIf { it.isNotBlank() }
        if (tid != null) {
            val u = runCatching { TrailerService.resolveCached(activity, tid, "tv") }.getOrNull()
                ?.takeIf { it.isNotBlank() }
            if (!u.isNullOrBlank()) return u
        }
        // Fall back to the catalog item's own trailer when no TMDB trailer was found.
        return runCatching {
            TrailerResolution.resolveCatalogItem(activity, id, "tv", title = title)?.mp4Url
        }.getOrNull()
    }
}
