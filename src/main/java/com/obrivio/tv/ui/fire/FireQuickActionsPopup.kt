/*
 * Builds and shows a floating row of quick actions for a movie or series item: favorite, watch
 * later, follow (series only), classic, and reviewing the art match against TMDB. show() creates
 * the buttons and wires their click and focus listeners, then opens the popup once the anchor has
 * been laid out. Each toggle writes to AppPreferences, then redraws the buttons through the local
 * sync(), shows a toast and fires the owner's callbacks. The art action runs a lookup in the
 * lifecycle scope and can open a confirm dialog that records the approved match.
 */
package com.obrivio.tv.ui.fire

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import kotlinx.coroutines.launch

class FireQuickActionsPopup(
    private val ctx: Context,
    private val prefs: AppPreferences,
    private val scope: LifecycleCoroutineScope,
    private val tmdbService: FireTmdbEnrichmentService,
    private val onCollectionChanged: (FireContentItem) -> Unit,
    private val onCollectionsDirty: () -> Unit,
    private val onArtApproved: (FireContentItem) -> Unit,
) {
    /**
     * The popup currently on screen; dismiss() closes it and clears this so a later show() starts
     * fresh.
     */
    private var popup: PopupWindow? = null

    fun dismiss() {
        popup?.dismiss()
        popup = null
    }

    fun show(anchor: View, item: FireContentItem): Boolean {
        // Live items get no popup; the false result tells the caller nothing was shown.
        if (item.type == FireContentType.LIVE) return false
        // Only one popup is tracked at a time, so any earlier one is closed first.
        dismiss()

        // These labels start blank because sync() fills in the text for the current state.
        val favoriteAction = action("", R.drawable.ic_fire_favorite_24)
        val watchAction = action("", R.drawable.ic_fire_watchlater_24)
        val followAction = action("", R.drawable.ic_fire_follow_24)
        val classicAction = action("", R.drawable.ic_fire_classic_24)
        val artAction = action("Approve Art", R.drawable.ic_search_24)
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            background = ContextCompat.getDrawable(ctx, R.drawable.bg_vod_action_popup)
            setPadding(px(8), px(8), px(8), px(8))
            addView(favoriteAction)
            addView(gap())
            addView(watchAction)
            addView(gap())
            addView(followAction)
            addView(gap())
            addView(classicAction)
            addView(gap())
            addView(artAction)
        }
        // The final true makes the window focusable, so remote and D-pad keys reach the buttons
        // rather than the screen behind it.
        val pw = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = px(12).toFloat()
        }
        popup = pw
        // Reads every flag back from prefs and updates text, selected/activated state and
        // visibility, so the buttons always match what is stored after a toggle.
        fun sync() {
            val fav = isFavorite(item)
            val watch = isWatchLater(item)
            val followed = isFollowed(item)
            val classic = isClassic(item)
            favoriteAction.isSelected = fav
            favoriteAction.isActivated = fav
            favoriteAction.text = if (fav) "Remove\nFavorite" else "Favorite"
            watchAction.isSelected = watch
            watchAction.isActivated = watch
            watchAction.text = if (watch) "Remove\nWatch Later" else "Watch Later"
            followAction.visibility = if (item.type == FireContentType.SERIES) View.VISIBLE else View.GONE
            followAction.isSelected = followed
            followAction.isActivated = followed
            followAction.text = if (followed) "Unfollow" else "Follow"
            classicAction.isSelected = classic
            classicAction.isActivated = classic
            classicAction.text = if (classic) "Remove\nClassic" else "Classic"
            artAction.visibility = if (item.type == FireContentType.LIVE) View.GONE else View.VISIBLE
            // This re-runs the focus listener so the tint follows the new state; on the first
            // sync() no listener is set yet, so the safe call does nothing and the tint is applied
            // in the loop below.
            listOf(favoriteAction, watchAction, followAction, classicAction, artAction).forEach { it.onFocusChangeListener?.onFocusChange(it, it.hasFocus()) }
        }
        sync()

        // Each toggle runs in this order: write to prefs, notify the item changed, redraw, toast
        // using the state it just read back, then mark the collections dirty.
        favoriteAction.setOnClickListener {
            when (item.type) {
                FireContentType.MOVIE -> prefs.toggleMovieFavorite(item.id)
                FireContentType.SERIES -> prefs.toggleSeriesFavorite(item.id)
                else -> Unit
            }
            onCollectionChanged(item)
            sync()
            Toast.makeText(ctx, if (isFavorite(item)) "Added to Favorites" else "Removed from Favorites", Toast.LENGTH_SHORT).show()
            onCollectionsDirty()
        }
        watchAction.setOnClickListener {
            when (item.type) {
                FireContentType.MOVIE -> prefs.toggleMovieWatchLater(item.id)
                FireContentType.SERIES -> prefs.toggleSeriesWatchLater(item.id)
                else -> Unit
            }
            onCollectionChanged(item)
            sync()
            Toast.makeText(ctx, if (isWatchLater(item)) "Added to Watch Later" else "Removed from Watch Later", Toast.LENGTH_SHORT).show()
            onCollectionsDirty()
        }
        followAction.setOnClickListener {
            if (item.type == FireContentType.SERIES) {
                prefs.toggleSeriesFollow(item.id)
                onCollectionChanged(item)
                sync()
                Toast.makeText(ctx, if (isFollowed(item)) "Following series" else "Unfollowed series", Toast.LENGTH_SHORT).show()
                onCollectionsDirty()
            }
        }
        classicAction.setOnClickListener {
            when (item.type) {
                FireContentType.MOVIE -> prefs.toggleMovieClassic(item.id)
                FireContentType.SERIES -> prefs.toggleSeriesClassic(item.id)
                else -> Unit
            }
            onCollectionChanged(item)
            sync()
            Toast.makeText(ctx, if (isClassic(item)) "Marked as Classic" else "Removed from Classics", Toast.LENGTH_SHORT).show()
            onCollectionsDirty()
        }
        artAction.setOnClickListener {
            // The lookup runs in a coroutine, and the popup closes only after it returns, just
            // before the toast or dialog appears.
            scope.launch {
                val review = tmdbService.getMatchReview(item)
                pw.dismiss()
                // A null review means there is no uncertain match waiting for a decision.
                if (review == null) {
                    Toast.makeText(ctx, "No uncertain TMDB art match to review", Toast.LENGTH_SHORT).show()
                } else {
                    AlertDialog.Builder(ctx)
                        .setTitle("Approve TMDB Cover Art")
                        .setMessage(
                            buildString {
                                append("Provider\n")
                                append(review.providerTitle)
                                append("\n\n")
                                // Long overviews are cut to 180 characters, and a blank one is
                                // replaced by a placeholder line.
                                append(review.providerOverview.take(180).ifBlank { "No provider description" })
                                append("\n\nTMDB Candidate\n")
                                append(review.candidateTitle)
                                review.candidateYear.takeIf { it.isNotBlank() }?.let { append(" ($it)") }
                                append("\nConfidence: ")
                                // The confidence is scaled by 100 and rounded with no decimals, so
                                // 0.873 is shown as "87%".
                                append("%.0f%%".format(review.confidence * 100))
                                append("\n\n")
                                append(review.candidateOverview.take(220).ifBlank { "No TMDB description" })
                            },
                        )
                        .setPositiveButton("Approve") { _, _ ->
                            tmdbService.approveMatch(
                                review.providerItemId,
                                review.candidateTmdbId,
                            )
                            // The owner is told only after approveMatch has been called, so it can
                            // reload art for this item.
                            onArtApproved(item)
                            Toast.makeText(ctx, "TMDB art approved", Toast.LENGTH_SHORT).show()
                        }
                        .setNegativeButton("Keep Provider Art", null)
                        .show()
                }
            }
        }
        // Highlight the focused or active action by tinting its icon and label.
        val focusTint = View.OnFocusChangeListener { view, _ ->
            if (view is TextView) {
                val focused = view.hasFocus()
                val active = view.isActivated || view.isSelected
                // Any active button gets the same tint whether or not it has focus; a button that
                // is only focused turns white, and one that is neither gets the default tint.
                val tint = when {
                    focused && active -> 0xFFFFD54A.toInt()
                    focused -> Color.WHITE
                    active -> 0xFFFFD54A.toInt()
                    else -> 0xCCFFFFFF.toInt()
                }
                // compoundDrawables always has four slots and only the top icon is set, so the
                // null slots are skipped.
                view.compoundDrawables.forEach { drawable ->
                    drawable?.setTint(tint)
                }
                view.setTextColor(tint)
            }
        }
        listOf(favoriteAction, watchAction, followAction, classicAction, artAction).forEach {
            it.onFocusChangeListener = focusTint
            focusTint.onFocusChange(it, it.hasFocus())
        }

        // Posting waits until the anchor is laid out so its height is valid; the negative y-offset
        // of one anchor height puts the popup's top edge at the anchor's top, covering it. Any
        // failure to show is swallowed, and no popup appears.
        anchor.post {
            runCatching {
                pw.showAsDropDown(anchor, 0, -anchor.height)
                // Focus is requested in a second post so the popup content is attached before it
                // takes focus.
                content.post { favoriteAction.requestFocus() }
            }
        }
        // True is returned even though the popup is actually shown later, inside the posted block.
        return true
    }

    fun isFavorite(item: FireContentItem): Boolean = when (item.type) {
        FireContentType.MOVIE -> prefs.isMovieFavorite(item.id)
        FireContentType.SERIES -> prefs.isSeriesFavorite(item.id)
        else -> false
    }

    fun isWatchLater(item: FireContentItem): Boolean = when (item.type) {
        FireContentType.MOVIE -> prefs.isMovieWatchLater(item.id)
        FireContentType.SERIES -> prefs.isSeriesWatchLater(item.id)
        else -> false
    }

    /**
     * Only series can be followed, so any other type reads as not followed.
     */
    private fun isFollowed(item: FireContentItem): Boolean =
        item.type == FireContentType.SERIES && prefs.isSeriesFollowed(item.id)

    fun isClassic(item: FireContentItem): Boolean = when (item.type) {
        FireContentType.MOVIE -> prefs.isMovieClassic(item.id)
        FireContentType.SERIES -> prefs.isSeriesClassic(item.id)
        else -> false
    }

    /**
     * Converts dp to pixels and drops the fraction: 8 at density 1.5 gives 12, and at density 1.75
     * it gives 14.
     */
    private fun px(value: Int): Int = (value * ctx.resources.displayMetrics.density).toInt()

    /**
     * An empty 8dp-wide, 1px-tall view that spaces out the buttons in the horizontal row.
     */
    private fun gap(): View = View(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(px(8), 1)
    }

    /**
     * Each action is a TextView with its icon on top and the label below, focusable even in touch
     * mode so D-pad navigation can land on it.
     */
    private fun action(label: String, iconRes: Int): TextView = TextView(ctx).apply {
        text = label
        textSize = 11f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        background = ContextCompat.getDrawable(ctx, R.drawable.bg_vod_action_option)
        setPadding(px(12), px(6), px(12), px(10))
        setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0)
        compoundDrawablePadding = px(2)
        includeFontPadding = true
        minWidth = px(82)
        minHeight = px(88)
        isFocusable = true
        isFocusableInTouchMode = true
    }
}
