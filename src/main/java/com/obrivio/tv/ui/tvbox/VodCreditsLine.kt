/*
 * Shows director and cast credits only while the fragment is added and credSeq matches
 * vodNowCreditsSeq.
 */
package com.obrivio.tv.ui.tvbox

import android.view.View
import android.widget.TextView

internal fun TvBoxGuideFragment.applyVodCredits(
    credSeq: Long,
    enrichment: TvBoxGuideFragment.VodEnrichment?,
    cv: TextView,
) {
    if (!isAdded || credSeq != vodNowCreditsSeq) return
    val credits = if (enrichment != null) {
        buildCreditsLine(enrichment.director, enrichment.cast)
    } else {
        ""
    }
    // Blank credits leave the view as it was rather than hiding it.
    if (credits.isNotBlank()) {
        cv.text = credits
        cv.visibility = View.VISIBLE
    }
}
