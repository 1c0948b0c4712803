/*
 * Shows a short-lived channel info bar inside a given container. show() inflates the layout once
 * through ensureInflated, fills the cached child views from a ZapData, slides the root from
 * translationY 300 to 0, then posts hideRunnable to call hide after AUTO_HIDE_MS. Each show first
 * cancels the pending hide, so repeated calls restart the timer. hide() puts the bar back at its
 * hidden offset without animating, and destroy() clears every pending callback and removes the
 * view, after which the next show inflates a fresh bar.
 */
package com.obrivio.tv.ui

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import coil.Coil
import coil.request.ImageRequest

import com.obrivio.tv.R

/**
 * ZapInfoBarController
 *
 * Manages the "what's playing" info bar for a channel, shown inside the supplied [container].
 *
 * Design:
 *  - Inflates [R.layout.overlay_zap_info_bar] into the supplied [container] on first use.
 *  - Slides up (TranslationY 300 → 0) using a DecelerateInterpolator, then auto-hides
 *    AUTO_HIDE_MS later by hiding the bar and moving it back below.
 *  - All methods must be called on the main thread.
 */
class ZapInfoBarController(private val container: ViewGroup) {

    // ─── Data model ───────────────────────────────────────────────────────────

    data class ZapData(
        val channelName: String,
        val streamIcon: String = "",
        val nowTitle: String = "",
        val nowTimeRange: String = "",
        val nowProgress: Float = 0f,     // 0.0–1.0
        val nextTitle: String = "",
        val nextTimeRange: String = "",
        val resolution: String = "",
        val codec: String = ""
    )

    // ─── Config ───────────────────────────────────────────────────────────────

    companion object {
        /**
         * Counted from the most recent show call, since each show removes the previous post before
         * posting again.
         */
        private const val AUTO_HIDE_MS   = 5_000L
        /**
         * Only the slide-in is animated; hide snaps back at once.
         */
        private const val SLIDE_DURATION = 280L
    }

    // ─── State ────────────────────────────────────────────────────────────────

    private var root: View? = null
    /**
     * Bound to the main looper, so the posted hideRunnable runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held as one instance so removeCallbacks can find and cancel the exact runnable that was
     * posted.
     */
    private val hideRunnable = Runnable { hide() }

    // Views (populated after inflation)
    private var chLogo: ImageView?     = null
    /**
     * These stay null until ensureInflated runs; the ?. calls make an update a no-op for any view
     * that findViewById did not find.
     */
    private var chName: TextView?      = null
    private var badge: TextView?       = null
    private var nowTime: TextView?     = null
    private var nowTitle: TextView?    = null
    private var progress: ProgressBar? = null
    private var nextRow: LinearLayout? = null
    private var nextTime: TextView?    = null
    private var nextTitle: TextView?   = null

    // ─── Public API ───────────────────────────────────────────────────────────

    fun show(data: ZapData) {
        ensureInflated()
        // Cancelling here means a second zap within five seconds keeps the bar up for a full
        // AUTO_HIDE_MS from now.
        handler.removeCallbacks(hideRunnable)

        // ── Channel identity ──────────────────────────────────────────────────
        chName?.text = data.channelName

        // A blank icon URL hides the logo entirely instead of showing the grey placeholder.
        if (data.streamIcon.isNotBlank()) {
            chLogo?.let { iv ->
                Coil.imageLoader(iv.context).enqueue(
                    ImageRequest.Builder(iv.context)
                        .data(data.streamIcon)
                        .target(iv)
                        .placeholder(android.R.color.darker_gray)
                        .error(android.R.color.darker_gray)
                        .build()
                )
            }
            chLogo?.visibility = View.VISIBLE
        } else {
            chLogo?.visibility = View.GONE
        }

        // ── Resolution / codec badge ──────────────────────────────────────────
        val badgeText = listOfNotNull(
            data.resolution.takeIf { it.isNotBlank() },
            data.codec.takeIf     { it.isNotBlank() }
        ).joinToString("  ")

        // Example: resolution "1080p" and codec "" gives "1080p"; both set gives them joined by
        // two spaces; both blank gives an empty string and the badge is hidden.
        if (badgeText.isNotBlank()) {
            badge?.text = badgeText
            badge?.visibility = View.VISIBLE
        } else {
            badge?.visibility = View.GONE
        }

        // ── Current programme ─────────────────────────────────────────────────
        nowTime?.text  = data.nowTimeRange
        nowTitle?.text = data.nowTitle

        // The 0.0–1.0 fraction is scaled to thousandths for the Int progress: 0.4567 becomes 456,
        // while values below 0 or above 1 are clamped to 0 and 1000.
        val progressPct = (data.nowProgress * 1000f).toInt().coerceIn(0, 1000)
        progress?.progress = progressPct

        // ── Next programme ────────────────────────────────────────────────────
        if (data.nextTitle.isNotBlank()) {
            nextTime?.text  = data.nextTimeRange
            nextTitle?.text = data.nextTitle
            nextRow?.visibility = View.VISIBLE
        } else {
            nextRow?.visibility = View.GONE
        }

        // ── Slide in ──────────────────────────────────────────────────────────
        root?.apply {
            // Visibility must be restored first because ensureInflated and hide both leave the
            // root GONE at offset 300.
            visibility = View.VISIBLE
            animate()
                .translationY(0f)
                .setDuration(SLIDE_DURATION)
                .setInterpolator(DecelerateInterpolator())
                .start()
        } ?: return

        // ── Schedule auto-hide ────────────────────────────────────────────────
        handler.postDelayed(hideRunnable, AUTO_HIDE_MS)
    }

    /**
     * Also cancels the timer so a manual hide leaves no stale post, and stops a running slide
     * before resetting translationY, so the next show animates up from 300 again.
     */
    fun hide() {
        handler.removeCallbacks(hideRunnable)
        root?.apply {
            animate().cancel()
            visibility = View.GONE
            translationY = 300f
        }
    }

    fun destroy() {
        // Passing null removes every callback and message on this handler, not only hideRunnable.
        handler.removeCallbacksAndMessages(null)
        root?.let { container.removeView(it) }
        // Clearing root makes the next show re-inflate and re-add the bar, reassigning all the
        // cached child fields.
        root = null
    }

    // ─── Internal ─────────────────────────────────────────────────────────────

    private fun ensureInflated() {
        // root doubles as the inflated flag.
        if (root != null) return
        val v = LayoutInflater.from(container.context)
            .inflate(R.layout.overlay_zap_info_bar, container, false)
        container.addView(v)
        root = v

        // Cache every child view
        chLogo    = v.findViewById(R.id.zapChLogo)
        chName    = v.findViewById(R.id.zapChName)
        badge     = v.findViewById(R.id.zapBadge)
        nowTime   = v.findViewById(R.id.zapNowTime)
        nowTitle  = v.findViewById(R.id.zapNowTitle)
        progress  = v.findViewById(R.id.zapProgress)
        nextRow   = v.findViewById(R.id.zapNextRow)
        nextTime  = v.findViewById(R.id.zapNextTime)
        nextTitle = v.findViewById(R.id.zapNextTitle)

        // Start hidden below the container edge
        v.visibility = View.GONE
        v.translationY = 300f
    }
}
