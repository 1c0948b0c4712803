package com.obrivio.tv.ui.spark

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.load
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import com.obrivio.tv.R
import com.obrivio.tv.ui.fire.FireContentItem
import com.obrivio.tv.ui.fire.FireContentType
import com.obrivio.tv.ui.fire.FireRowSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SparkHomeFragment : Fragment() {

    enum class SparkTab(val label: String) {
        HOME("Home"),
        MOVIES("Movies"),
        TV("TV Shows"),
        LIVE("Live TV"),
        MY_LIST("My List"),
        WATCH_PARTY("WatchParty"),
        SEARCH("Search"),
        SETTINGS("Settings")
    }

    private lateinit var topTabs: LinearLayout
    private lateinit var heroBackdrop: ImageView
    private var heroLogo: ImageView? = null
    private lateinit var heroTitle: TextView
    private lateinit var heroMeta: TextView
    private lateinit var heroOverview: TextView
    private lateinit var rowsRecycler: RecyclerView
    private lateinit var profileChip: View

    private var lastHeroItemId: String? = null
    private var heroEnrichJob: Job? = null

    private fun currentFocusIsWithinRows(): Boolean {
        val focused = activity?.currentFocus ?: return false
        return isDescendantOf(focused, rowsRecycler)
    }

    private fun shouldRestoreBrowseFocusOnResume(): Boolean {
        // With no focused view, focus is restored. It is also restored when focus sits in the top
        // tabs or on the profile chip.
        val focused = activity?.currentFocus ?: return true
        return isDescendantOf(focused, topTabs) || focused == profileChip
    }

    // Warm the image cache for the tiles of the first rows
    private fun preloadRowImages(rows: List<FireRowSection>) {
        val ctx: Context = context ?: return
        val loader = Coil.imageLoader(ctx)
        // Covers at most 3 rows of 12 tiles, so up to 36 requests are enqueued.
        for (section in rows.take(3)) {
            for (item in section.items.take(12)) {
                // Prefers the tile image, falls back to the backdrop, and skips items where both
                // are blank.
                val url = item.imageUrl.ifBlank { item.backdropUrl }.trim()
                if (url.isNotBlank()) {
                    loader.enqueue(
                        ImageRequest.Builder(ctx)
                            .data(url)
                            .memoryCachePolicy(CachePolicy.ENABLED)
                            .diskCachePolicy(CachePolicy.ENABLED)
                            .size(200, 300)
                            .precision(Precision.INEXACT)
                            .allowHardware(true)
                            .build()
                    )
                }
            }
        }
    }

    private fun submitAndPreload(rows: List<FireRowSection>) {
        preloadRowImages(rows)
        rowsAdapter.submitRows(rows)
    }

    private fun renderHero(item: FireContentItem?) {
        // The logo view is optional and looked up lazily. When it is absent, the text title is
        // always used.
        if (heroLogo == null) {
            heroLogo = view?.findViewById(R.id.sparkHeroLogo)
        }

        // ── Placeholder state ───────────────────────────────────────────
        if (item == null) {
            heroLogo?.visibility = View.GONE
            heroBackdrop.setImageResource(R.drawable.tile_background)
            heroTitle.visibility = View.VISIBLE
            heroTitle.text = "HudsonTV"
            heroMeta.text = ""
            heroOverview.text = "Fetching your library from the provider… Your movies, shows, and channels will appear shortly."
            return
        }

        // ── Backdrop ────────────────────────────────────────────────────
        val backdropUrl = item.backdropUrl.ifBlank { item.imageUrl }
        if (backdropUrl.isNotBlank()) {
            heroBackdrop.load(backdropUrl) {
                crossfade(true)
                error(R.drawable.tile_background)
                fallback(R.drawable.tile_background)
            }
        } else {
            heroBackdrop.setImageResource(R.drawable.tile_background)
        }

        // ── Title / Logo ────────────────────────────────────────────────
        val logoUrl = item.logoUrl.trim()
        // Only http(s) URLs count as a logo. Anything else falls back to the text title.
        val hasLogo = logoUrl.startsWith("http", ignoreCase = true)
        val logoView = heroLogo
        if (hasLogo && logoView != null) {
            logoView.visibility = View.VISIBLE
            heroTitle.visibility = View.GONE
            logoView.load(logoUrl) {
                crossfade(true)
                error(R.drawable.tile_background)
                listener(
                    onError = { _, _ ->
                        heroLogo!!.visibility = View.GONE
                        heroTitle.visibility = View.VISIBLE
                        heroTitle.text = cleanHeroTitle(item.title)
                    }
                )
            }
        } else {
            heroLogo?.visibility = View.GONE
            heroTitle.visibility = View.VISIBLE
            heroTitle.text = cleanHeroTitle(item.title)
        }

        // ── Metadata line ───────────────────────────────────────────────
        applyHeroMeta(item)

        // ── TMDB enrichment: only for NEW items, with a small pause ────────
        val itemId = item.id
        // Enrichment runs once per item id. Re-rendering the same item skips it, and a new id
        // cancels any pending job for the previous one.
        if (itemId != lastHeroItemId) {
            lastHeroItemId = itemId
            heroEnrichJob?.cancel()

            // Quick check: does this item already have TMDB-quality data?
            val hasGoodOverview = item.overview.trim().length > 20
            // Enrichment is skipped only when the overview is over 20 trimmed characters and both
            // year and rating are present.
            val hasGoodMeta = item.year.isNotBlank() && item.rating.isNotBlank()
            val needsEnrichment = !hasGoodOverview || !hasGoodMeta

            if (needsEnrichment) {
                val token = prefs.tmdbReadToken.trim()
                if (token.isNotBlank()) {
                    heroEnrichJob = viewLifecycleOwner.lifecycleScope.launch {
                        // Brief pause before enriching
                        delay(300)
                        // The item may change or the fragment may detach during the pause, so this
                        // re-check stops enrichment for a hero that is no longer shown.
                        if (lastHeroItemId != itemId || !isAdded) return@launch

                        val enriched = withContext(Dispatchers.IO) {
                            enrichHeroItem(token, this@SparkHomeFragment, item)
                        } ?: return@launch

                        // The IO call can take a while, and a newer hero may have replaced this
                        // one meanwhile. Only apply the result if this item is still current.
                        if (lastHeroItemId == itemId && isAdded) {
                            // Update backdrop only if it actually changed
                            val newBackdrop = enriched.backdropUrl.ifBlank { enriched.imageUrl }
                            // Compared against the backdrop already loaded for the original item,
                            // so an unchanged URL is not reloaded and crossfaded again.
                            if (newBackdrop.isNotBlank() && newBackdrop != backdropUrl) {
                                heroBackdrop.load(newBackdrop) { crossfade(true) }
                            }
                            applyHeroMeta(enriched)
                        }
                    }
                }
            }
        }
    }

    private fun applyHeroMeta(item: FireContentItem) {
        val metaParts = mutableListOf<String>()
        metaParts.add(
            when (item.type) {
                FireContentType.MOVIE -> "Movie"
                FireContentType.SERIES -> "TV Show"
                FireContentType.LIVE -> "Channel"
            }
        )
        if (item.year.isNotBlank()) metaParts.add(item.year)
        if (item.rating.isNotBlank()) metaParts.add("★ ${item.rating}")
        if (item.runtimeOrSeasons.isNotBlank()) metaParts.add(item.runtimeOrSeasons)

        // For example, this produces "Movie  •  1994  •  ★ 8.7".
        heroMeta.text = metaParts.joinToString("  •  ")

        // Prefer the enriched overview, falling back to the source overview
        val bestOverview = item.overview.trim().ifBlank { item.sourceOverview.trim() }
        heroOverview.text = if (bestOverview.isNotBlank()) {
            // The overview is capped at 250 characters.
            bestOverview.take(250)
        } else {
            ""
        }
    }

    private fun cleanHeroTitle(raw: String): String {
        var clean = raw.trim()
        // Strip leading provider numbers: "3048. The Shawshank Redemption"
        clean = clean.replace(Regex("""^\d{1,4}\.\s+"""), "")
        // Strip provider prefixes like "EN+ -", "FR -", "US-"
        repeat(3) {
            // Runs up to three times to peel stacked prefixes. For example, "EN+ - FR - Title"
            // becomes "Title".
            clean = clean.replace(Regex("""^[A-Z0-9]{1,10}[+\-]*\s*[-–—:|]+\s*""", RegexOption.IGNORE_CASE), "")
        }
        // Drops a trailing release year such as " (1994)". Only years from 1900 to 2099 match.
        clean = clean.replace(Regex("""\s*\((19|20)\d{2}\)"""), "")
        // Strip language/country tags like "(FR)", "(EN)"
        clean = clean.replace(Regex("""\s*\([A-Z]{2,3}\)"""), "")
        // The lazy match removes each bracketed tag on its own, so "A [HD] B [4K]" keeps " B".
        clean = clean.replace(Regex("""\s*\[.*?\]"""), "")
        clean = clean.replace(Regex("""\s{2,}"""), " ").trim()
        // If stripping leaves nothing, the trimmed raw title is shown instead.
        return clean.ifBlank { raw.trim() }
    }

    private fun openItem(item: FireContentItem) {
        // requireActivity would throw once the fragment is detached.
        if (!isAdded) return
        when (item.type) {
            // Live items switch to the Live tab rather than opening details.
            FireContentType.LIVE -> selectTab(SparkTab.LIVE, triggerExternal = false)
            else -> playbackController.openDetails(requireActivity(), item)
        }
    }
}
