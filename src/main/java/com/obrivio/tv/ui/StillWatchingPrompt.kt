package com.obrivio.tv.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * "Are you still watching?" prompt.
 *
 * Shown as a full-screen overlay on the activity's content root, built
 * entirely with framework Views.
 */
object StillWatchingPrompt {

    private const val OVERLAY_TAG = "still_watching_overlay"

    /**
     * Returns true if a "Still Watching" overlay is currently attached to
     * [activity]'s content root.
     */
    fun isShowing(activity: Activity): Boolean {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        return root?.findViewWithTag<View>(OVERLAY_TAG) != null
    }

    /**
     * Builds the overlay, attaches it to the activity's content root, and
     * returns the View. Call [dismiss] to remove the overlay.
     */
    fun show(activity: Activity, onContinue: () -> Unit): View {
        // If already showing, drop the previous one first.
        dismiss(activity)
        val density = activity.resources.displayMetrics
        fun dp(value: Int): Int = (value * density.density).toInt()

        val root = activity.findViewById<ViewGroup>(android.R.id.content)

        val overlay = FrameLayout(activity).apply {
            tag = OVERLAY_TAG
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(0xE6000000.toInt()) // ~90% black, dims the player
            isClickable = true
            isFocusable = true
        }

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER,
            )
        }

        val wordmark = TextView(activity).apply {
            text = HudsonBrand.wordmark()
            textSize = 40f
            setTextColor(0xFFFFFFFF.toInt())
            setTypeface(typeface, Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
        }
        content.addView(wordmark)

        val title = TextView(activity).apply {
            text = "Are you still watching?"
            textSize = 22f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, dp(18), 0, dp(4))
        }
        content.addView(title)

        val subtitle = TextView(activity).apply {
            text = "Playback paused to save power. Press Continue to keep watching."
            textSize = 14f
            alpha = 0.7f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, dp(24))
        }
        content.addView(subtitle)

        val continueButton = Button(activity).apply {
            text = "Continue"
            isAllCaps = false
            setTextColor(0xFF0A0A0A.toInt()) // near-black on the gold background
            setTypeface(typeface, Typeface.BOLD)
            textSize = 16f
            val radius = dp(10).toFloat()
            val bg = GradientDrawable().apply {
                cornerRadius = radius
                setColor(HudsonBrand.GOLD)
            }
            background = bg
            setPadding(dp(44), dp(14), dp(44), dp(14))
            setOnClickListener { onContinue() }
        }
        content.addView(continueButton)

        overlay.addView(content)
        root.addView(overlay)
        continueButton.requestFocus()
        return overlay
    }

    /**
     * Removes the "Still Watching" overlay from [activity]'s content root, if
     * present. Safe to call with no overlay attached.
     */
    fun dismiss(activity: Activity) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        root.findViewWithTag<View>(OVERLAY_TAG)?.let { root.removeView(it) }
    }
}
