/*
 * Slides a channel-info view up and fades companion views in, then hides them all after five
 * seconds; show() and hide() share one main-thread Handler and Runnable, so the timer can be
 * cancelled or restarted, and destroy() drops any pending hide.
 */
package com.obrivio.tv.ui.premium

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator

/** Top channel-info strip; slides in on [show] and auto-hides after a delay. */
class PremiumLiveHud(private val info: View, vararg fadeWith: View) {

    private val fadeViews = fadeWith.toList()
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hide() }

    companion object {
        private const val AUTO_HIDE_MS = 5000L
        private const val SLIDE_DURATION = 280L
    }

    fun show() {
        // Dropping the pending hide first means each show() restarts the full five-second
        // countdown.
        handler.removeCallbacks(hideRunnable)
        info.animate().cancel()
        info.visibility = View.VISIBLE
        info.animate()
            .translationY(0f)
            .setDuration(SLIDE_DURATION)
            .setInterpolator(DecelerateInterpolator())
            .start()
        fadeViews.forEach { PremiumMotion.fadeIn(it) }
        handler.postDelayed(hideRunnable, AUTO_HIDE_MS)
    }

    fun hide() {
        handler.removeCallbacks(hideRunnable)
        info.animate().cancel()
        info.visibility = View.GONE
        // hide() is instant; this offset is where the next show() slides the view back from, to 0.
        info.translationY = 300f
        fadeViews.forEach { it.visibility = View.GONE }
    }

    fun destroy() = handler.removeCallbacksAndMessages(null)
}
