package com.obrivio.tv.ui

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.obrivio.tv.R
import com.obrivio.tv.data.IntroSkipStore

/**
 * Floating "Skip Intro" button over the player, plus a one-shot callback when playback reaches
 * the credits marker.
 *
 * The button is a programmatic view created once (lazily) inside [root] and toggled by
 * VISIBILITY / ALPHA afterwards; it is only removed from its parent in [release].
 */
class SkipMarkerController(
    private val root: FrameLayout,
    /** Called with the jump target (intro end, ms) when the user commits the skip. */
    private val onSkipToMs: (endMs: Long) -> Unit,
    /** Called ONCE per bound marker when playback first reaches the credits start. */
    private val onCreditsReached: () -> Unit
) {
    /**
     * Pixels per dp; dp() truncates, so 22 dp at density 1.5 gives 33 px.
     */
    private val density = root.resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()

    private var marker: IntroSkipStore.Marker? = null
    private var introVisible = false
    private var introDismissed = false   // user dismissed early → don't re-show this episode
    private var creditsFired = false

    /**
     * The first access creates the view and adds it to root, so bind() (through hideIntro) already
     * attaches it.
     */
    private val button: TextView by lazy { createButton() }

    private fun createButton(): TextView {
        val b = TextView(root.context).apply {
            text = "▶  Skip Intro"
            setTextColor(0xFFF6ECD8.toInt())
            textSize = 15f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            includeFontPadding = false
            setPadding(dp(22), dp(11), dp(22), dp(11))
            setBackgroundResource(R.drawable.prem_skip_intro_btn)
            isFocusable = true
            isFocusableInTouchMode = false
            visibility = View.GONE
            alpha = 0f
            setOnClickListener { skipNow() }
            // Focus look: swap the text colour and scale up slightly.
            setOnFocusChangeListener { _, hasFocus ->
                setTextColor(if (hasFocus) 0xFF101014.toInt() else 0xFFF6ECD8.toInt())
                animate()
                    .scaleX(if (hasFocus) 1.06f else 1f)
                    .scaleY(if (hasFocus) 1.06f else 1f)
                    .setDuration(120L).start()
            }
        }
        // Bottom-right of the overlay, lifted by a bottom margin so it sits above the player controls.
        val lp = FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = android.view.Gravity.BOTTOM or android.view.Gravity.END
            marginEnd = dp(48)
            bottomMargin = dp(104)
        }
        root.addView(b, lp)
        return b
    }

    /** Bind to a freshly-detected marker for the new playing item. */
    fun bind(newMarker: IntroSkipStore.Marker?) {
        marker = newMarker
        // Per-item flags are reset so a dismissal or credits callback from the previous item does
        // not carry over.
        introDismissed = false
        creditsFired = false
        // Immediate hide so the previous item's button does not fade out over the new one.
        hideIntro(immediate = true)
    }

    /**
     * Drive the intro button from the player position.
     *
     *  - Show  : posMs in [introStartMs, introEndMs)
     *  - Hide  : posMs < introStartMs  OR  posMs ≥ introEndMs
     *
     * Also invokes [onCreditsReached] exactly once when the credits boundary is first crossed
     * (only if the credits start lies inside a known duration).
     */
    fun onPosition(posMs: Long, durMs: Long) {
        val m = marker ?: return

        // show/hide run only on a state change, so the per-tick position updates don't restart the
        // animations.
        if (m.hasIntro && !introDismissed) {
            // Half-open window: at posMs == introEndMs the button hides.
            val inWarn = posMs >= m.introStartMs && posMs < m.introEndMs
            if (inWarn && !introVisible) showIntro() else if (!inWarn && introVisible) hideIntro(false)
        } else if (introVisible) {
            hideIntro(false)
        }

        // durMs > 0 skips unknown durations; creditsStartMs < durMs drops markers past the end,
        // e.g. credits at 1_300_000 with duration 1_250_000 never fire.
        if (m.hasCredits && !creditsFired && durMs > 0 && posMs >= m.creditsStartMs && m.creditsStartMs < durMs) {
            // Set before the callback so a throwing or re-entrant callback cannot fire it twice.
            creditsFired = true
            // Callback errors are swallowed so position updates keep running.
            try { onCreditsReached() } catch (_: Throwable) {}
        }
    }

    /** True while the Skip Intro button is up. */
    fun isIntroVisible(): Boolean = introVisible

    /** True while the Skip Intro button is up and currently holds focus. */
    fun isIntroFocused(): Boolean = introVisible && button.hasFocus()

    /** Commit the skip now. No-op when hidden. */
    fun performSkip() { if (introVisible) skipNow() }

    /** Dismiss without skipping. */
    fun dismissIntro() {
        // Hidden → no-op, so introDismissed is never set before the button has appeared.
        if (!introVisible) return
        introDismissed = true
        hideIntro(immediate = false)
    }

    private fun skipNow() {
        val m = marker ?: return
        val end = m.introEndMs
        // Marked dismissed before the seek lands, otherwise the next tick, still inside the
        // window, would show it again.
        introDismissed = true
        hideIntro(immediate = false)
        try { onSkipToMs(end) } catch (_: Throwable) {}
    }

    private fun showIntro() {
        introVisible = true
        button.visibility = View.VISIBLE
        // Cancels a pending fade-out whose end action would set GONE after this show.
        button.animate().cancel()
        button.alpha = 0f
        button.translationY = dp(12).toFloat()
        button.animate().alpha(1f).translationY(0f).setDuration(200L).start()
        // Posted so the focus request lands after the button has become visible.
        button.post { if (introVisible) button.requestFocus() }
    }

    private fun hideIntro(immediate: Boolean) {
        introVisible = false
        // If the hidden button had focus, return it to the overlay root first so
        // key events keep routing.
        if (button.hasFocus()) { try { root.requestFocus() } catch (_: Throwable) {} }
        // A cancelled animator does not run its withEndAction, so an earlier fade cannot hide the
        // button later.
        button.animate().cancel()
        if (immediate) { button.alpha = 0f; button.visibility = View.GONE }
        else button.animate().alpha(0f).translationY(dp(12).toFloat()).setDuration(160L)
            .withEndAction { button.visibility = View.GONE }.start()
    }

    /** Tear down the view. */
    fun release() {
        try {
            button.animate().cancel()
            (button.parent as? ViewGroup)?.removeView(button)
        } catch (_: Throwable) { /* already gone */ }
        // With marker null, onPosition and skipNow return early after release.
        marker = null
        introVisible = false
    }
}
