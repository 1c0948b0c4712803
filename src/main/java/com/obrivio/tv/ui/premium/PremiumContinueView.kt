/*
 * Builds a full-screen Continue Watching screen in code: a fixed-width icon rail on the left and a
 * content column holding a header and either an empty-state message or a five-column card grid.
 * The constructor reads recent playback rows from VodProgressStore once. It filters them to partly
 * watched titles, collapses episodes to one card per series and stores the result in the items
 * list that the inner adapter reads. Each card shows cached backdrop art or the poster, an
 * optional episode line and a progress bar. Clicking a card opens movie or series details, while
 * rail clicks are reported through onNavigate.
 */
package com.obrivio.tv.ui.premium

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.obrivio.tv.R
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.ui.NavigationRouter
import com.obrivio.tv.ui.premium.vod.PremiumVodEnrichment

/**
 * Premium native "Continue Watching" — a self-contained native view (no Compose)
 * showing in-progress movies/series as an art card grid: a 50px nav rail on the
 * left, a "Continue Watching" header, then art cards (thin progress bar at bottom,
 * meta line).
 *
 * The rail is built and added first, before the content column.
 */
class PremiumContinueView(context: Context) : FrameLayout(context) {

    /**
     * Receives the route of a clicked rail icon; while this is null, rail clicks do nothing.
     */
    var onNavigate: ((PremiumRoute) -> Unit)? = null

    private val store = VodProgressStore(context)
    /**
     * Filled only by load() during construction and read directly by CardAdapter, so the grid
     * shows progress as it was when the view was built.
     */
    private val items = ArrayList<Item>()
    /**
     * Converts dp to pixels and truncates the result; at density 1.5, 50dp gives 75px.
     */
    private val dpToPx = { dp: Int -> (dp * resources.displayMetrics.density).toInt() }

    init {
        setBackgroundColor(PremiumPalette.navy)
        isFocusable = false

        // ── Slot 0: nav rail first. ──
        addView(buildRail(), LayoutParams(dpToPx(50), LayoutParams.MATCH_PARENT))

        // ── Slot 1: content column ──
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(40), dpToPx(26), dpToPx(40), dpToPx(20))
        }
        // The left margin equals the rail width, so the column starts beside the rail instead of
        // being drawn over it inside the FrameLayout.
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            leftMargin = dpToPx(50)
        })

        // Header: brand word (ink) + " Continue Watching" (GOLD).
        content.addView(TextView(context).apply {
            val full = "Orbita Continue Watching"
            val ink = "Orbita"
            // Only the first six characters, the brand word, get the ink span; the rest of the
            // text keeps the gold text color set below.
            text = SpannableStringBuilder(full).apply {
                setSpan(ForegroundColorSpan(
                    ContextCompat.getColor(context, R.color.prem_ink)),
                    0, ink.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            setTextColor(PremiumPalette.gold)
            textSize = 12f
            letterSpacing = 0.22f
            typeface = Typeface.MONOSPACE
        })

        // Must run before the emptiness check below, which chooses between the message and the
        // grid.
        load()

        if (items.isEmpty()) {
            content.addView(TextView(context).apply {
                text = "Nothing in progress yet.\nStart a movie or show and it lands here."
                setTextColor(PremiumPalette.ink3)
                textSize = 15f
                gravity = Gravity.CENTER
                setPadding(0, dpToPx(80), 0, 0)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        } else {
            val rv = RecyclerView(context).apply {
                layoutManager = GridLayoutManager(context, 5)
                clipToPadding = false
                clipChildren = false
                setPadding(0, dpToPx(18), 0, dpToPx(8))
                adapter = CardAdapter()
            }
            // Height 0 with weight 1 makes the grid fill all vertical space left under the header.
            content.addView(rv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            // First card focused once the grid lays out.
            post {
                val firstCard = rv.getChildAt(0)
                if (firstCard != null) firstCard.requestFocus()
            }
        }
    }

    /**
     * The id is the series or movie id used for navigation and art lookup, sub is the optional
     * episode line, and frac is the watched fraction in 0..1.
     */
    private data class Item(
        val id: String, val title: String, val sub: String?,
        val poster: String?, val frac: Float, val isSeries: Boolean,
    )

    /** One Continue Watching card per SERIES (latest episode), plus one per movie. */
    private fun load() {
        /**
         * Rows are taken in the order listRecent returns them, at most 60; a failing read yields
         * an empty list and so the empty-state message.
         */
        items.clear()
        val profile = store.getActiveProfileId()
        val recent = runCatching { store.listRecent(profile, 60) }.getOrDefault(emptyList())
        val seenSeries = HashSet<String>()
        for (row in recent) {
            if (row.completed) continue
            val pos = row.positionMs
            val dur = row.durationMs
            // Rows with no duration or no position are dropped, which also keeps the division
            // below from using a zero duration.
            if (dur <= 0L || pos <= 0L) continue
            val frac = (pos.toFloat() / dur.toFloat()).coerceIn(0f, 1f)
            // For example, 30 minutes into 60 gives 0.5 and is kept. One second into 10 minutes
            // gives about 0.0017, and 59 of 60 minutes gives about 0.983; both are dropped.
            if (frac < 0.003f || frac > 0.97f) continue   // skip not-started / basically-done
            // Resolve a grouping key + whether this row is a series.
            val s = clean(row.seriesId)
            // A row counts as a series when its type says so or when it carries any non-empty
            // seriesId.
            val isSeries = row.contentType == "episode" || row.contentType == "series" || s != null
            if (isSeries) {
                // The grouping key falls back from seriesId to the lowercased series name to the
                // lowercased title; a row with none of them is skipped.
                val sid = s ?: clean(row.seriesName)?.lowercase() ?: clean(row.title)?.lowercase()
                if (sid.isNullOrBlank()) continue
                // add() returns false for a key already seen, so only the first row per series in
                // list order becomes a card.
                if (!seenSeries.add(sid)) continue            // one card per series = latest only
                items.add(Item(s ?: row.contentKey, clean(row.seriesName) ?: clean(row.title) ?: "Series",
                    episodeLabel(row), clean(row.poster), frac, true))
            } else {
                // Movies are never grouped: each qualifying row gets its own card, keyed by
                // movieId or else the row's contentKey.
                items.add(Item(clean(row.movieId) ?: row.contentKey, clean(row.title) ?: "VOD",
                    null, clean(row.poster), frac, false))
            }
        }
    }

    /**
     * Trims the value and treats blank text or the literal word null, in any case, as absent; "
     * NULL " returns null.
     */
    private fun clean(v: String?): String? {
        val s = v?.trim() ?: return null
        if (s.isBlank() || s.equals("null", true)) return null
        return s
    }

    private fun episodeLabel(row: VodProgressStore.PlaybackProgress): String? {
        val sn = row.seasonNumber
        val en = row.episodeNumber
        // The episode title is dropped when it only repeats the series name.
        val t = clean(row.title)?.takeIf { it != clean(row.seriesName) }
        // Season 2, episode 5 and title Pilot give "S2 · E5 · Pilot"; without both numbers only
        // the title remains, which may be null.
        return when {
            sn != null && en != null && t != null -> "S$sn · E$en · $t"
            sn != null && en != null -> "S$sn · E$en"
            else -> t
        }
    }

    private fun openItem(item: Item) {
        // Navigation needs an Activity; with any other context the click is ignored.
        val host = context as? Activity ?: return
        val nav = NavigationRouter
        if (item.isSeries) {
            // Exceptions thrown by the router are caught and discarded, so a failed open leaves
            // this screen unchanged.
            runCatching { nav.openPremiumSeriesDetails(host, item.id, item.title,
                item.poster.orEmpty(), "", "") }
        } else {
            runCatching { nav.openPremiumMovieDetails(host, item.id, item.title,
                item.poster.orEmpty(), "", "mp4", "", "", "") }
        }
    }

    // ── Nav rail (own small icon list; icons scale up on focus). ──
    private fun buildRail(): LinearLayout {
        val rail = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dpToPx(22), 0, dpToPx(22))
            background = ContextCompat.getDrawable(
                context, R.drawable.prem_icon_rail_bg)
        }
        rail.addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_big11_mark)
        }, LinearLayout.LayoutParams(dpToPx(26), dpToPx(26)).apply { bottomMargin = dpToPx(18) })
        // Five routes are shown in this fixed order, each with its icon from PremiumIcons.route.
        val ids = listOf(
            PremiumRoute.LIVE, PremiumRoute.ON_DEMAND, PremiumRoute.SEARCH,
            PremiumRoute.SWITCH_MENU, PremiumRoute.SETTINGS)
        for (id in ids) {
            val color = PremiumPalette.ink2
            rail.addView(ImageView(context).apply {
                setImageResource(railIconRes(id))
                imageTintList = ColorStateList.valueOf(color)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
                isFocusable = true
                background = ContextCompat.getDrawable(
                    context, R.drawable.prem_icon_rail_item_bg)
                setOnClickListener { onNavigate?.invoke(id) }
                // Gaining focus grows the icon to 112% over 120 ms, and losing focus returns it to
                // normal size.
                setOnFocusChangeListener { v, f ->
                    v.animate().scaleX(if (f) 1.12f else 1f).scaleY(if (f) 1.12f else 1f)
                        .setDuration(120).start()
                }
            }, LinearLayout.LayoutParams(dpToPx(34), dpToPx(34)).apply { topMargin = dpToPx(14) })
        }
        return rail
    }

    private fun railIconRes(id: PremiumRoute) = PremiumIcons.route(id)

    /**
     * Returns null when no art is cached for this id and type, so the card falls back to the
     * poster.
     */
    private fun cachedBackdrop(item: Item): String? =
        PremiumVodEnrichment.cachedArt(context, item.id, item.isSeries)?.backdropUrl

    // ── Card adapter ──
    private inner class CardAdapter : RecyclerView.Adapter<CardVH>() {
        /**
         * Adapter and holder are inner classes so they can use the enclosing view's items, dpToPx
         * and openItem; each card inflates the shared VOD card layout without attaching it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardVH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_premium_vod_card, parent, false)
            return CardVH(v)
        }
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: CardVH, position: Int) = h.bind(items[position])
    }

    private inner class CardVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val art = itemView.findViewById<ImageView>(R.id.premVodCardArt)
        private val label = itemView.findViewById<TextView>(R.id.premVodCardTitle)
        private val meta = itemView.findViewById<TextView>(R.id.premVodCardMeta)
        private val progress = itemView.findViewById<ProgressBar>(R.id.premVodCardProgress)

        fun bind(item: Item) {
            (itemView as? ViewGroup)?.clipChildren = false
            label.text = item.title
            // Visibility is set in both branches because holders are recycled and may still show
            // the previous card's line.
            if (!item.sub.isNullOrBlank()) { meta.text = item.sub; meta.visibility = View.VISIBLE }
            else meta.visibility = View.GONE
            // Continue cards get a touch more bottom room.
            itemView.layoutParams = itemView.layoutParams?.apply {
                (this as? ViewGroup.MarginLayoutParams)?.bottomMargin = dpToPx(14)
            }
            // Cached backdrop art wins over the poster; with neither, the image is cleared so a
            // recycled card does not keep old art.
            val url = cachedBackdrop(item) ?: item.poster
            if (url != null) {
                art.load(url) { placeholder(R.drawable.prem_vod_art_frame); error(R.drawable.prem_vod_art_frame) }
            } else art.setImageDrawable(null)
            // The fraction is scaled by 1000, so 0.425 sets the progress to 425.
            progress.progress = (item.frac * 1000).toInt()
            progress.visibility = View.VISIBLE
            // The listener is replaced on every bind, so a click opens the item the card currently
            // shows.
            itemView.setOnClickListener { openItem(item) }
        }
    }
}
