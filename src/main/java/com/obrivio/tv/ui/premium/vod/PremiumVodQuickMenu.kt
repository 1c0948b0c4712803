/*
 * Shows a focusable quick-action card for one movie or series, with its title, meta line,
 * description and cover, above a grid of pill buttons. Calling bind stores the item and share
 * data, fills the text and image views, rebuilds the pills, fades the card in and focuses the
 * first pill. The toggle pills read and write per-kind state in AppPreferences, and each toggle
 * clears the shelf cache. Play, rate and close are left to the host through callbacks.
 */
package com.obrivio.tv.ui.premium.vod

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import coil.load

import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.premium.PremiumMotion

/** Quick-view menu for a movie or series: Play / Follow / Watch Later /
 * Favorite / Classic / Rate / Share. */
class PremiumVodQuickMenu(context: Context) : FrameLayout(context) {

    /**
     * Kind picks which preference calls run and which type string goes to the share sheet. SERIES
     * also adds the Follow pill.
     */
    enum class Kind { MOVIE, SERIES }

    // Inflate before the view lookups below run.
    init {
        LayoutInflater.from(context).inflate(R.layout.view_premium_vod_quick, this, true)
        isFocusable = true
        isFocusableInTouchMode = true
    }

    private val card: View = findViewById(R.id.pvqCard)
    private val art: ImageView = findViewById(R.id.pvqArt)
    private val titleView: TextView = findViewById(R.id.pvqTitle)
    private val metaView: TextView = findViewById(R.id.pvqMeta)
    private val descView: TextView = findViewById(R.id.pvqDesc)
    private val actions: LinearLayout = findViewById(R.id.pvqActions)
    /**
     * These hold their defaults until bind sets them, and the toggles act on whatever id and kind
     * are stored here.
     */
    private var itemId: String = ""
    private var kind: Kind = Kind.MOVIE
    private var shareTitle: String = ""
    private var shareCover: String? = null
    private var actionRow: LinearLayout? = null
    /**
     * Counts the pills added since the last buildActions. Together with actionsPerRow it decides
     * when addAction starts a new row.
     */
    private var actionCount = 0
    private val actionsPerRow = 3

    fun bind(itemId: String, kind: Kind, title: String, meta: String, description: String, coverUrl: String?) {
        this.itemId = itemId
        this.kind = kind
        this.shareTitle = title
        this.shareCover = coverUrl
        titleView.text = title
        metaView.text = meta
        // A blank meta hides its line entirely instead of leaving an empty gap.
        metaView.visibility = if (meta.isBlank()) View.GONE else View.VISIBLE
        descView.text = description.ifBlank { "No description available." }
        // A null or blank cover loads nothing and leaves the art view as it was, so an image from
        // an earlier bind stays on screen.
        coverUrl?.takeIf { it.isNotBlank() }?.let {
            art.load(it) { crossfade(140) }
        }
        buildActions()
        PremiumMotion.fadeIn(this)
        // This is posted so it runs after the new pills are attached. The first child of actions
        // is the first row, and that row's first child is the Play pill.
        post { (actions.getChildAt(0) as? ViewGroup)?.getChildAt(0)?.requestFocus() }
    }

    private fun prefs() = AppPreferences.get(context)

    /**
     * Any exception from the preferences counts as false, so the pill then shows its "add" label.
     */
    private fun isWatchLater(): Boolean = runCatching {
        if (kind == Kind.SERIES) prefs().isSeriesWatchLater(itemId) else prefs().isMovieWatchLater(itemId)
    }.getOrDefault(false)

    /**
     * Returns the state after toggling. If anything throws, the result is false, and the label and
     * toast then read as removed.
     */
    private fun toggleWatchLater(): Boolean = runCatching {
        val added = if (kind == Kind.SERIES) prefs().toggleSeriesWatchLater(itemId) else prefs().toggleMovieWatchLater(itemId)
        invalidateShelves()
        added
    }.getOrDefault(false)

    private fun isFavorite(): Boolean = runCatching {
        if (kind == Kind.SERIES) prefs().isSeriesFavorite(itemId) else prefs().isMovieFavorite(itemId)
    }.getOrDefault(false)

    private fun toggleFavorite(): Boolean = runCatching {
        // Favorites use the auto-tagged toggles, while Watch Later and Classic use the plain ones.
        val added = if (kind == Kind.SERIES) prefs().toggleSeriesFavoriteAutoTagged(itemId) else prefs().toggleMovieFavoriteAutoTagged(itemId)
        invalidateShelves()
        added
    }.getOrDefault(false)

    private fun invalidateShelves() {
        // A failure here is swallowed so the caller still returns the toggle result.
        runCatching { com.obrivio.tv.ui.premium.vod.PremiumVodView.invalidateShelfCache() }
    }

    private fun isClassic(): Boolean = runCatching {
        if (kind == Kind.SERIES) prefs().isSeriesClassic(itemId) else prefs().isMovieClassic(itemId)
    }.getOrDefault(false)

    private fun toggleClassic(): Boolean = runCatching {
        val added = if (kind == Kind.SERIES) prefs().toggleSeriesClassic(itemId) else prefs().toggleMovieClassic(itemId)
        invalidateShelves()
        added
    }.getOrDefault(false)

    /** Series-only follow state. */
    private fun isFollowed(): Boolean = runCatching {
        prefs().isSeriesFollowed(itemId)
    }.getOrDefault(false)

    /**
     * New-episode state is cleared only when the series becomes followed. That step has its own
     * runCatching, so a failure there still lets the follow result and the cache invalidation go
     * through.
     */
    private fun toggleFollow(): Boolean = runCatching {
        val now = prefs().toggleSeriesFollow(itemId)
        if (now) {
            // Following clears this series' new-episode state.
            runCatching { com.obrivio.tv.ui.SeriesNewStore(context).clearNew(listOf(itemId)) }
        }
        invalidateShelves()
        now
    }.getOrDefault(false)

    // Callbacks for the host to handle play, rate and close.
    var onPlay: (() -> Unit)? = null
    var onRate: (() -> Unit)? = null
    var onClose: (() -> Unit)? = null

    /**
     * Clearing the views, the current row and the count lets a second bind start a fresh grid
     * instead of appending to the old one. A movie gets 6 pills in rows of 3 and 3, and a series
     * gets 7 in rows of 3, 3 and 1.
     */
    private fun buildActions() {
        actions.removeAllViews()
        actionRow = null
        actionCount = 0
        addAction("▶  Play") { onPlay?.invoke(); onClose?.invoke() }
        // Follow is series only.
        if (kind == Kind.SERIES) {
            // The label shows the state at build time. A click toggles it and relabels the pill
            // from the value the toggle returns.
            addAction(if (isFollowed()) "✓  Following" else "＋  Follow Series") { v ->
                val now = toggleFollow()
                v.text = if (now) "✓  Following" else "＋  Follow Series"
                toast(if (now) "Following — you'll get new episodes" else "Unfollowed")
            }
        }
        addAction(if (isWatchLater()) "✓  In Watch Later" else "＋  Watch Later") { v ->
            val now = toggleWatchLater()
            v.text = if (now) "✓  In Watch Later" else "＋  Watch Later"
            toast(if (now) "Added to Watch Later" else "Removed from Watch Later")
        }
        addAction(if (isFavorite()) "★  In Favorites" else "★  Favorite") { v ->
            val now = toggleFavorite()
            v.text = if (now) "★  In Favorites" else "★  Favorite"
            toast(if (now) "Added to Favorites" else "Removed from Favorites")
        }
        addAction(if (isClassic()) "◆  In Classics" else "◆  Classic") { v ->
            val now = toggleClassic()
            v.text = if (now) "◆  In Classics" else "◆  Classic"
            toast(if (now) "Added to Classics" else "Removed from Classics")
        }
        // Unlike Play and Share, Rate leaves the menu open.
        addAction("👍  Rate this") { onRate?.invoke() }
        addAction("↗  Share") {
            com.obrivio.tv.ui.share.ShareSheetActivity.launch(
                context, itemId, if (kind == Kind.SERIES) "series" else "movie", shareTitle, shareCover
            )
            onClose?.invoke()
        }
    }

    private fun addAction(label: String, onClick: (TextView) -> Unit) {
        // At an actionCount of 0 this opens the first row with no top margin. At 3 it opens a
        // second row with a 12dp top margin.
        if (actionCount % actionsPerRow == 0) {
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            actionRow = row
            val rlp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            if (actionCount > 0) rlp.topMargin = dp(12)
            actions.addView(row, rlp)
        }
        actionCount += 1
        val pill = TextView(context).apply {
            text = label
            setTextColor(resources.getColor(R.color.prem_ink, null))
            textSize = 14f
            isSingleLine = true
            isFocusable = true
            isFocusableInTouchMode = false
            setPadding(dp(18), dp(11), dp(18), dp(11))
            setBackgroundResource(R.drawable.prem_cat_selector)
            setOnClickListener {
                onClick(this)
                // Focus is requested again after the label change has been processed, so the
                // clicked pill keeps focus.
                post { requestFocus() } // keep focus after label swap
            }
            // Cancelling first keeps fast focus moves from stacking scale animations; a focused
            // pill grows to 105%.
            onFocusChangeListener = OnFocusChangeListener { v, has ->
                v.animate().cancel()
                v.animate().scaleX(if (has) 1.05f else 1f).scaleY(if (has) 1.05f else 1f)
                    .setDuration(150L).setInterpolator(PremiumMotion.EASE).start()
            }
        }
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { marginEnd = dp(12) }
        (actionRow ?: actions).addView(pill, lp)
    }

    private fun toast(m: String) {
        android.widget.Toast.makeText(context, m, android.widget.Toast.LENGTH_SHORT).show()
    }

    /**
     * The result is truncated, so 12 at a density of 1.5 gives 18 pixels, and 11 at 1.33 gives 14.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
