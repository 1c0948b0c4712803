/*
 * Builds and runs a dismissible overlay card that lists shows with new episodes and lets the user
 * pick one with the D-pad or touch. show() filters the input, builds the views, attaches them to
 * the root and slides them in. handleKey() then moves the highlight or ends the overlay, and
 * commit() and dismiss() share one exit path that detaches the views once the fade-out ends. The
 * overlay field is the single showing flag that gates show(), handleKey() and dismiss().
 */
package com.obrivio.tv.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.load
import com.obrivio.tv.R

/**
 * Slide-in right-edge tab announcing "NEW EPISODE(S)" for the given shows.
 *
 * It attaches itself to the root ViewGroup you pass. Shows with a blank
 * series id are dropped, duplicates are removed, and at most [MAX_SHOWS]
 * are listed. Each row can be opened with OK or by tapping it.
 */
class NewEpisodeTab(
    private val activity:    Activity,
    private val root:        ViewGroup,
) {
    /**
     * seriesId is the key for blank filtering and de-duplication, coverUrl is loaded only when it
     * looks like an http address, and the whole object is handed back unchanged to the onSelect
     * callback.
     */
    data class Show(
        val seriesId:   String,
        val title:      String,
        val coverUrl:   String?,
        val categoryId: String?,
    )

    companion object {
        private const val MAX_SHOWS = 4
    }

    private val density = activity.resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()

    /**
     * Non-null exactly while the tab is on screen, from show() attaching it until dismiss() starts
     * the fade.
     */
    private var overlay:    View? = null
    private var shows:      List<Show> = emptyList()
    /**
     * Index shared by shows and rowViews; handleKey keeps it within 0..shows.lastIndex.
     */
    private var selected:   Int = 0
    private var onSelect:   ((Show) -> Unit)? = null
    private var onDismiss:  (() -> Unit)? = null
    private val rowViews = mutableListOf<LinearLayout>()

    val isShowing: Boolean get() = overlay != null

    fun show(
        shows: List<Show>,
        onSelect: (Show) -> Unit,
        onDismiss: () -> Unit = {},
    ) {
        // A second call while visible is ignored, so the first list and callbacks stay in place
        // rather than being replaced.
        if (overlay != null) return
        // Example: ids "a", "", "a", "b", "c", "d", "e" give a, b, c, d, because the blank is
        // dropped, the second "a" loses to the first, and take stops at four.
        val trimmed = shows.filter { it.seriesId.isNotBlank() }
            .distinctBy { it.seriesId }
            .take(MAX_SHOWS)
        // With nothing left, no view is attached and the earlier callbacks and list are left
        // untouched.
        if (trimmed.isEmpty()) return

        this.shows     = trimmed
        this.onSelect  = onSelect
        this.onDismiss = onDismiss
        selected = 0
        rowViews.clear()

        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = 16f * density
                setColor(0xF2141414.toInt())
                setStroke(dp(1), 0x55FFD55A)
            }
            elevation = 14f * density
            setPadding(dp(16), dp(14), dp(16), dp(14))
        }
        // Brand wordmark
        panel.addView(TextView(activity).apply {
            text = HudsonBrand.wordmark()
            textSize = 12f
            setTextColor(0xFFFFFFFF.toInt())
            letterSpacing = 0.03f
        })
        val header = TextView(activity).apply {
            text = if (trimmed.size == 1) "NEW EPISODE" else "NEW EPISODES"
            textSize = 12f
            setTextColor(HudsonBrand.GOLD)
            letterSpacing = 0.16f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(2), 0, dp(10))
        }
        panel.addView(header)

        for ((i, s) in trimmed.withIndex()) {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(8), dp(10), dp(8))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = if (i == 0) 0 else dp(8) }
                isClickable = true
                // A tap moves the highlight to this row and then takes the same commit path as OK.
                setOnClickListener { selected = i; commit() }
            }
            // Cover thumb
            val cover = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = GradientDrawable().apply {
                    cornerRadius = 8f * density
                    setColor(0xFF222222.toInt())
                }
                clipToOutline = true
                layoutParams = LinearLayout.LayoutParams(dp(60), dp(90))
            }
            // Only a case-insensitive "http" prefix goes to Coil; null or any other value shows
            // the placeholder directly.
            val isUrl = s.coverUrl?.startsWith("http", ignoreCase = true) == true
            if (isUrl) {
                cover.load(s.coverUrl) {
                    crossfade(true)
                    placeholder(R.drawable.vod_placeholder)
                    error(R.drawable.vod_placeholder)
                }
            } else {
                cover.setImageResource(R.drawable.vod_placeholder)
            }
            row.addView(cover)
            // Text column
            val textCol = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(dp(220), LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            textCol.addView(TextView(activity).apply {
                text = s.title.ifBlank { "New episode" }
                textSize = 16f
                setTextColor(0xFFFFFFFF.toInt())
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            })
            textCol.addView(TextView(activity).apply {
                text = "New episode available"
                textSize = 12f
                setTextColor(0xFFBDBDBD.toInt())
                setPadding(0, dp(2), 0, 0)
            })
            row.addView(textCol)
            panel.addView(row)
            rowViews.add(row)
        }

        panel.addView(TextView(activity).apply {
            text = "OK to open  ·  RIGHT or BACK to clear"
            textSize = 10f
            setTextColor(0x99FFFFFF.toInt())
            letterSpacing = 0.04f
            setPadding(dp(2), dp(10), 0, 0)
        })

        val holder = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = dp(28)
                rightMargin = dp(24)
            }
        }
        holder.addView(panel)
        // The holder starts transparent and 60dp to the right, then the animation below slides it
        // into place over 280 ms.
        holder.alpha = 0f
        holder.translationX = 60f * density
        root.addView(holder)
        overlay = holder
        // Painted before the animation starts, so the first row is highlighted from the first
        // visible frame.
        renderSelection()
        holder.animate()
            .alpha(1f)
            .translationX(0f)
            .setDuration(280)
            .start()
    }

    fun handleKey(event: KeyEvent): Boolean {
        if (overlay == null) return false
        // Key-up and repeat-free non-down events are still consumed while showing, so they do not
        // leak to the screen underneath.
        if (event.action != KeyEvent.ACTION_DOWN) return true
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (selected > 0) { selected--; renderSelection() }
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // With three shows lastIndex is 2, so DOWN stops at the third row and UP stops at
                // the first.
                if (selected < shows.lastIndex) { selected++; renderSelection() }
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> { commit(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_BACK -> {
                // The callback is read before dismiss() and run after it, when overlay is already
                // null, so the callback may call show() again without hitting the re-entry guard.
                val dismissCb = onDismiss
                dismiss()
                dismissCb?.invoke()
                return true
            }
        }
        // Every other key is swallowed while the tab is up.
        return true
    }

    private fun commit() {
        // If the index has no show, the tab just closes without calling onSelect.
        val s = shows.getOrNull(selected) ?: run {
            dismiss()
            return
        }
        // Same order as the dismiss keys: close first, then notify, so the callback sees isShowing
        // as false.
        val cb = onSelect
        dismiss()
        cb?.invoke(s)
    }

    /**
     * Every row gets a fresh drawable on each call, and the selected one gets the thicker
     * highlighted stroke.
     */
    private fun renderSelection() {
        for ((i, row) in rowViews.withIndex()) {
            if (i == selected) {
                row.background = GradientDrawable().apply {
                    cornerRadius = 10f * density
                    setColor(0x22FFD55A)
                    setStroke(dp(2), HudsonBrand.GOLD)
                }
            } else {
                row.background = GradientDrawable().apply {
                    cornerRadius = 10f * density
                    setColor(0x00000000)
                    setStroke(dp(1), 0x22FFFFFF)
                }
            }
        }
    }

    fun dismiss() {
        val v = overlay ?: return
        // Cleared at once rather than after the 220 ms fade, so isShowing turns false and
        // handleKey stops consuming keys during the animation.
        overlay = null
        rowViews.clear()
        v.animate()
            .alpha(0f)
            .translationX(60f * density)
            .setDuration(220)
            .withEndAction {
                // The view is removed only if it is still a direct child of root, and any
                // exception from removal is swallowed by runCatching.
                runCatching { if (v.parent === root) root.removeView(v) }
            }
            .start()
    }
}
