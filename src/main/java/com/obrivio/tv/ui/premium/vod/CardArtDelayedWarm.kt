/*
 * Waits briefly, then warms enrichment art for one card and applies it only while the card's art
 * view still carries the same id as its tag. The tag is checked before the warm call and again in
 * the callback, so a card rebound to another item ignores late results. When needArt is set, the
 * backdrop loads through Coil and the logo is set. Separately, a year and optional rating line is
 * shown whenever a usable year is found.
 */
package com.obrivio.tv.ui.premium.vod

import android.view.View
import coil.Coil
import coil.request.ImageRequest
import com.obrivio.tv.data.TmdbEnrichmentCache
import java.util.Calendar
import kotlinx.coroutines.delay

internal class CardArtDelayedWarm(
    private val card: PremiumVodView.CardVH,
    private val vid: String,
    private val view: PremiumVodView,
    private val nm: String,
    private val batchId: String,
    private val needArt: Boolean,
) {
    suspend fun execute() {
        // Short delay before warming art; skip if the card was rebound meanwhile.
        delay(160)
        if (card.art.tag != vid) return
        PremiumVodEnrichment.warm(view.context, vid, view.cleanDisplayTitle(nm), view.yearOf(nm), view.isSeries()) { art ->
            applyArt(card, vid, batchId, needArt, view, art)
        }
    }

    private fun applyArt(
        vh: PremiumVodView.CardVH,
        vid: String,
        batchId: String?,
        needArt: Boolean,
        view: PremiumVodView,
        art: PremiumVodEnrichment.Art,
    ) {
        if (vh.art.tag != vid) return // recycled mid-flight — drop it
        val tmdbId = art.tmdbId.takeIf { it.isNotBlank() }
        if (tmdbId != null && batchId != null && tmdbId != batchId) {
        }
        // Year and rating come from the TMDB cache by tmdbId, not from image hints.
        val meta: TmdbEnrichmentCache.Entry? = tmdbId
            ?.let { if (view.isSeries()) TmdbEnrichmentCache.tvById(it) else TmdbEnrichmentCache.movieById(it) }
        if (needArt) {
            // 1) backdrop
            art.backdropUrl?.takeIf { it.isNotBlank() }?.let { url ->
                val v = vh.art
                // The request targets the art view directly and is sized to the card's art
                // dimensions.
                val req = ImageRequest.Builder(v.context)
                    .data(url).target(v).size(vh.artW(), vh.artH())
                Coil.imageLoader(v.context).enqueue(req.build())
            }
            // 2) clearlogo for the card mark
            art.logoUrl?.takeIf { it.isNotBlank() }?.let { vh.setCardLogo(vid, it) }
        }
        // One sanity range for both sources.
        val maxY = Calendar.getInstance().get(Calendar.YEAR) + 1
        // maxY is next calendar year, so any year above it or below 1960 becomes null.
        fun inRange(y: Int?): Int? = y?.takeIf { it in 1960..maxY }
        // Year: cache (tmdb) → synopsis metadata regex.
        val yr = inRange(
            meta?.year?.trim()?.take(4)?.toIntOrNull()
                ?: art.meta?.let { Regex("(?:19|20)\\d{2}").find(it)?.value?.toIntOrNull() }
        )
        // A rating alone is never shown; without a valid year, the meta text and its visibility
        // keep whatever they had before.
        if (yr != null) {
            val rate = meta?.rating?.takeIf { it > 0 }?.let { "%.1f".format(it) }
            // For year 2019 and rating 7.4 this yields "2019   ·   ★ 7.4"; with no rating, just
            // "2019".
            vh.meta.text = listOfNotNull(yr.toString(), rate?.let { "★ $it" }).joinToString("   ·   ")
            vh.meta.visibility = View.VISIBLE
        }
    }
}
