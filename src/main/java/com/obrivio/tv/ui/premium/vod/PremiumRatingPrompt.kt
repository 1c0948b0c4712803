package com.obrivio.tv.ui.premium.vod

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.TmdbEnrichmentCache
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.ui.WatchLaterHousekeeper

/**
 * "Did you like this?" modal for one VOD title. Two steps:
 *
 *  1. Thumbs up / thumbs down.
 *  2. (on thumbs-up) Pick a shelf to save into:
 *     ⭐ Favorites · 🎬 Classics · Just dismiss.
 *
 * Both answers record the item in [AppPreferences] and take it off the Watch
 * Later queue; a thumbs-down also feeds the title's genres and cast into the
 * taste profile.
 */
class PremiumRatingPrompt(context: Context) : FrameLayout(context) {

    /** VOD item id the like / dislike and the shelf moves are keyed by. */
    private var itemId: String = ""
    private var series: Boolean = false
    private var titleText: String = ""
    /**
     * Set by either rating. It stays true even if step 2 is left via Just dismiss or Back, because
     * the like is written before the shelf step.
     */
    private var changed = false
    /**
     * Guards finish() so a second click or a Back press can't remove the view or fire onDone
     * twice.
     */
    private var finished = false

    /** Fires once when the prompt closes. The argument reports whether the user
     *  actually changed something (a like / dislike). */
    var onDone: ((Boolean) -> Unit)? = null

    private val card = LinearLayout(context)
    private val heading = TextView(context)
    private val row = LinearLayout(context)

    init {
        // The literal is above Int.MAX_VALUE, so Kotlin types it Long; toInt() keeps the ARGB
        // bits. Alpha 0xE6 dims whatever lies beneath the prompt.
        setBackgroundColor(0xE605070C.toInt())
        // As a clickable view, the scrim consumes touches, so views underneath don't react while
        // the prompt is open.
        isClickable = true
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        )

        card.orientation = LinearLayout.VERTICAL
        card.gravity = Gravity.CENTER_HORIZONTAL
        card.setPadding(dp(56), dp(40), dp(56), dp(36))
        card.background = GradientDrawable().apply {
            cornerRadius = dp(24).toFloat()
            setColor(0xFF0C1017.toInt())
            setStroke(dp(1), 0x33FFFFFF)
        }

        addView(card, LayoutParams(dp(600), LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        val eyebrow = TextView(context).apply {
            text = "RATE"
            setTextColor(0xFFFFC845.toInt())
            textSize = 12f
            letterSpacing = 0.22f
            setTypeface(typeface, Typeface.BOLD)
        }
        heading.apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 24f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(10), 0, dp(26))
        }
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER
        card.addView(eyebrow)
        card.addView(heading)
        card.addView(row)
    }

    /** Show the prompt for one title. */
    fun show(id: String, isSeries: Boolean, title: String) {
        itemId = id
        series = isSeries
        // A blank title gets a generic label. The dislike lookup also normalises this label.
        titleText = title.ifBlank { if (isSeries) "this series" else "this movie" }
        stepThumbs()
    }

    // ── Step 1: thumbs up / thumbs down ────────────────────────────────────

    private fun stepThumbs() {
        heading.text = "How was \u201c$titleText\u201d?"
        // Each step rebuilds the row, so pills from an earlier step or show() call never stack.
        row.removeAllViews()
        val up = pill("\uD83D\uDC4D", "I liked it", 0xFF2FBF6F.toInt(), 0x332FBF6F) {
            // The like is saved before the shelf step, so it is kept however step 2 is left.
            recordLiked()
            stepShelfChoice()
        }
        val down = pill("\uD83D\uDC4E", "Not for me", 0xFFE0524E.toInt(), 0x33E0524E) {
            recordDisliked()
            toast("Got it — we\u2019ll show you less like this")
            finish()
        }
        // Only pills that aren't last get the end margin. This leaves gaps between pills but none
        // after the last one.
        row.addView(up, pillLp())
        row.addView(down)
        // Posted so that focus is requested after the new pills have been attached.
        post { up.requestFocus() }
    }

    // ── Step 2: pick a shelf ───────────────────────────────────────────────

    private fun stepShelfChoice() {
        heading.text = "Nice — add it to…"
        row.removeAllViews()
        val favs = pill("⭐", "Favorites", 0xFFFFC845.toInt(), 0x33FFC845) {
            WatchLaterHousekeeper.moveToFavorites(context, series, itemId)
            toast("Added to ⭐ Favorites")
            finish()
        }
        val classics = pill("\uD83C\uDFAC", "Classics", 0xFFB98CFF.toInt(), 0x33B98CFF) {
            WatchLaterHousekeeper.moveToClassics(context, series, itemId)
            toast("Added to \uD83C\uDFAC Classics")
            finish()
        }
        val dismiss = pill("✓", "Just dismiss", 0xFFAEB6C4.toInt(), 0x22FFFFFF) {
            finish()
        }
        row.addView(favs, pillLp())
        row.addView(classics, pillLp())
        row.addView(dismiss)
        post { favs.requestFocus() }
    }

    // ── Signal recording ───────────────────────────────────────────────────

    private fun recordLiked() {
        val prefs = AppPreferences.get(context)
        if (series) prefs.setSeriesLiked(itemId) else prefs.setMovieLiked(itemId)
        // Liking an item removes it from the Watch Later queue.
        WatchLaterHousekeeper.removeFromWatchLater(context, series, itemId)
        changed = true
    }

    private fun recordDisliked() {
        val prefs = AppPreferences.get(context)
        if (series) prefs.setSeriesDisliked(itemId) else prefs.setMovieDisliked(itemId)
        WatchLaterHousekeeper.removeFromWatchLater(context, series, itemId)

        // Ingest the *genres + cast* of the disliked title into the taste
        // profile. Genres/cast come from the enrichment cache; if a title
        // hasn't been enriched this no-ops. Best-effort — never lets a taste
        // write throw out of the prompt.
        try {
            // The lookup key is derived from the displayed title, not from itemId.
            val key = if (series) MergedVodCatalog.normalizeSeriesKey(titleText)
            else MergedVodCatalog.normalizeMovieKey(titleText)
            val tmdb = if (series) TmdbEnrichmentCache.tvByKey(key)
            else TmdbEnrichmentCache.movieByKey(key)
            val genres = tmdb?.genres.orEmpty()
            val actors = tmdb?.cast?.map { it.name }.orEmpty()
            // A title with no enrichment data writes nothing to the taste profile.
            if (genres.isNotEmpty() || actors.isNotEmpty()) {
                val profileId = VodProgressStore(context).activeProfileId
                TasteStore(context).ingestDislike(
                    profileId, if (series) "series" else "movies", genres, actors,
                )
            }
        } catch (_: Throwable) {
            // A failed taste write is ignored.
        }
        changed = true
    }

    private fun finish() {
        if (finished) return
        finished = true
        (parent as? ViewGroup)?.removeView(this)
        onDone?.invoke(changed)
    }

    // ── Builders ───────────────────────────────────────────────────────────

    private fun pill(
        glyph: String, label: String, accent: Int, fillAccent: Long, onClick: () -> Unit,
    ): View {
        val bg = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            // fillAccent is a Long so that literals above Int.MAX_VALUE fit; toInt() keeps the
            // ARGB bits.
            setColor(fillAccent.toInt())
        }
        val wrap = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isFocusable = true
            minimumWidth = dp(150)
            setPadding(dp(26), dp(18), dp(26), dp(16))
            background = bg
            setOnClickListener { onClick() }
            onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
                bg.setStroke(if (hasFocus) dp(2) else 0, accent)
                v.animate().scaleX(if (hasFocus) 1.06f else 1f)
                    .scaleY(if (hasFocus) 1.06f else 1f).setDuration(120).start()
            }
        }
        val g = TextView(wrap.context).apply {
            text = glyph
            textSize = 30f
            gravity = Gravity.CENTER
        }
        val l = TextView(wrap.context).apply {
            text = label
            setTextColor(0xFFE9EEF8.toInt())
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, 0)
        }
        wrap.addView(g)
        wrap.addView(l)
        return wrap
    }

    private fun pillLp() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { marginEnd = dp(16) }

    /** Back closes the prompt; it records no signal by itself. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_UP is acted on; the matching ACTION_DOWN goes to super. Back after a
        // thumbs-up still reports changed = true.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            finish()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    /**
     * Truncates rather than rounds. At density 2.625, dp(1) = 2 and dp(16) = 42.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
