/*
 * Waits briefly, then warms enrichment art for a card and loads its poster through Coil into the
 * art view, sized to the card. The art view's tag marks which item owns the card. It is checked
 * before the warm request and again in the callback, so a recycled card never receives a stale
 * poster.
 */
package com.obrivio.tv.ui.premium.vod

import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.delay

internal class CardPosterDelayedLoad(
    private val card: PremiumVodView.CardVH,
    private val vid: String,
    private val view: PremiumVodView,
    private val nm: String,
) {
    suspend fun execute() {
        // Short delay before warming art; skip if the card was rebound meanwhile.
        delay(120)
        if (card.art.tag != vid) return
        PremiumVodEnrichment.warm(view.context, vid, view.cleanDisplayTitle(nm), view.yearOf(nm), view.isSeries()) { art ->
            applyPoster(card, vid, view, art)
        }
    }

    private fun applyPoster(vh: PremiumVodView.CardVH, vid: String, view: PremiumVodView, art: PremiumVodEnrichment.Art) {
        if (vh.art.tag != vid) return // recycled mid-flight — drop it
        art.posterUrl?.takeIf { it.isNotBlank() }?.let { url ->
            val v = vh.art
            val req = ImageRequest.Builder(v.context)
                .data(url).target(v).size(vh.artW(), vh.artH())
            // Under heap pressure the poster appears without the 180 ms crossfade.
            if (!view.heapConstrained) req.crossfade(180)
            Coil.imageLoader(v.context).enqueue(req.build())
        }
    }
}
