/*
 * Looks up rawId in the lite series index loaded for secId and returns the pair (inPrimary,
 * multi).
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.SecondaryVodIndex

/** Computes the provider tag pair used by [SeriesDetailsActivity.updateProviderTags]. */
internal class SeriesProviderTagPair(
    private val activity: SeriesDetailsActivity,
    private val secId: String,
    private val rawId: String,
) {
    operator fun invoke(): Pair<Boolean, Boolean> {
        val idx = SecondaryVodIndex.loadLite(activity, secId, "series")
        val inPrimary = rawId in idx.ids
        // An id missing from ids, or present in dupIds, counts as multi.
        val multi = !inPrimary || (rawId in idx.dupIds)
        return Pair(inPrimary, multi)
    }
}
