package com.obrivio.tv.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

/**
 * Hudson TV branding helpers: the wordmark, gold "TV" highlighting, a branded
 * toast, a top banner and a small picker dialog.
 *
 * The wordmark is always "Hudson" followed by a bold "TV" in gold. Everything in
 * this object reads the live [GOLD] value at format time.
 */
object HudsonBrand {
    /** Default brand gold. */
    const val BRAND_GOLD: Int = 0xFFFFD55A.toInt()

    /**
     * Live gold renderer reads at format time.
     *
     * Starts as [BRAND_GOLD] (`0xFFFFD55A`).
     */
    @JvmField
    @Volatile
    var GOLD: Int = BRAND_GOLD

    /**
     * Banner work is posted here so banner() can be called from any thread while views are built
     * and animated on main.
     */
    private val main = Handler(Looper.getMainLooper())

    /** "Hudson" + gold, bold "TV" -- the Hudson TV wordmark used in the app shell. */
    fun wordmark(): CharSequence {
        val sb = SpannableStringBuilder()
        sb.append("Hudson")
        // Start index of "TV", always 6, so both spans cover 6..8.
        val tv = sb.length
        sb.append("TV")
        sb.setSpan(ForegroundColorSpan(GOLD), tv, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(StyleSpan(Typeface.BOLD), tv, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    /** Re-color every "TV" inside arbitrary text gold + bold (program titles, headings). */
    fun goldTv(text: CharSequence): CharSequence {
        val sb = SpannableStringBuilder(text)
        // Matching runs on the plain string; indices line up with sb, which keeps any spans
        // already in text.
        val s = text.toString()
        var i = s.indexOf("TV")
        while (i >= 0) {
            sb.setSpan(ForegroundColorSpan(GOLD), i, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(StyleSpan(Typeface.BOLD), i, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Search resumes after the match, so matches never overlap: "HDTV TV" gets spans at
            // 2..4 and 5..7.
            i = s.indexOf("TV", i + 2)
        }
        return sb
    }

    /**
     * Branded bottom toast: dark rounded card with a gold hairline, the wordmark,
     * then the message.
     */
    fun toast(context: Context, message: CharSequence, longDuration: Boolean = false) {
        // Views are built on the application context, so the toast's card does not hold the
        // caller's context.
        val app = context.applicationContext
        val dm = app.resources.displayMetrics
        fun dp(v: Float) = (v * dm.density).toInt()

        val pad = dp(16f)
        val card = LinearLayout(app).apply {
            orientation = LinearLayout.VERTICAL
            // Vertical padding is three quarters of the horizontal: 16dp sides, 12dp top and
            // bottom.
            setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4)
            background = GradientDrawable().apply {
                cornerRadius = 14f * dm.density
                setColor(0xF21A1A1A.toInt())
                // 0x33 alpha makes a faint gold edge rather than full BRAND_GOLD.
                setStroke(dp(1f), 0x33FFD55A)
            }
        }
        card.addView(
            TextView(app).apply {
                text = wordmark()
                textSize = 13f
                setTextColor(Color.WHITE)
                letterSpacing = 0.02f
            },
        )
        card.addView(
            TextView(app).apply {
                text = message
                textSize = 15f
                setTextColor(0xFFEDEDED.toInt())
                setPadding(0, dp(2f), 0, 0)
            },
        )
        Toast(app).apply {
            duration = if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            view = card
            // Sits 64dp above the bottom edge, horizontally centered.
            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, dp(64f))
        }.show()
    }

    /**
     * Small dark picker dialog -- the wordmark header, the title and one focusable
     * row per item (bg_focus_pill). [onPick] receives the index of the chosen row.
     */
    fun chooser(activity: android.app.Activity, title: CharSequence, items: List<CharSequence>, onPick: (Int) -> Unit) {
        val dm = activity.resources.displayMetrics
        fun dp(v: Int) = (v * dm.density).toInt()

        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(13), dp(16), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = 16f * dm.density
                setColor(0xFF12162E.toInt())
                setStroke(dp(1), 0x55FFD55A)
            }
        }
        panel.addView(TextView(activity).apply {
            text = wordmark(); textSize = 11f; setTextColor(Color.WHITE); letterSpacing = 0.02f
        })
        panel.addView(TextView(activity).apply {
            text = goldTv(title); textSize = 15f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE); setPadding(0, dp(1), 0, dp(6))
        })
        panel.addView(View(activity).apply {
            background = GradientDrawable().apply { cornerRadius = dp(2).toFloat(); setColor(HudsonBrand.GOLD) }
            layoutParams = LinearLayout.LayoutParams(dp(34), dp(2)).apply { bottomMargin = dp(8) }
        })
        val builder = AlertDialog.Builder(activity, com.obrivio.tv.R.style.Theme_HudsonTV_Dialog)
        // The ScrollView keeps long item lists reachable inside the dialog; it takes no focus itself, so the first row has it.
        val host = android.widget.ScrollView(activity).apply { addView(panel); isFocusable = false }
        // The dialog is created before the rows are added because each row's click listener
        // captures it to dismiss.
        val dialog = builder.setView(host).create()
        // A transparent window background leaves only the rounded panel visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        items.forEachIndexed { i, label ->
            panel.addView(TextView(activity).apply {
                text = label
                textSize = 13f
                setTextColor(0xFFEDEDED.toInt())
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(9), dp(12), dp(9))
                isFocusable = true
                isClickable = true
                setBackgroundResource(com.obrivio.tv.R.drawable.bg_focus_pill)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(3) }
                // onPick runs before dismiss, with the row's index in items.
                setOnClickListener { onPick(i); dialog.dismiss() }
            })
        }
        dialog.show()
        // The width is fixed at 256dp after show(); the height follows the content.
        dialog.window?.setLayout(dp(256), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Top-flying alert banner -- a dark translucent card with the wordmark, a bold
     * line and an optional dim line slides in from the top and auto-dismisses
     * (never sooner than 1.5s). If [onClick] is given, tapping the card runs it
     * and removes the banner. Call from any thread; renders on main.
     *
     * [anchorView]: when non-null and laid out on screen, the banner is placed to
     * the right of that view, aligned with its top edge, instead of the centered
     * slide from above.
     */
    fun banner(
        activity: android.app.Activity,
        headline: CharSequence,
        subtext: CharSequence? = null,
        autoDismissMs: Long = 6000L,
        anchorView: View? = null,
        onClick: (() -> Unit)? = null,
    ) {
        main.post {
            // With no content root there is nowhere to attach, so the banner is skipped.
            val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return@post
            val dm = activity.resources.displayMetrics
            fun dp(v: Float) = (v * dm.density).toInt()

            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                background = GradientDrawable().apply {
                    cornerRadius = 14f * dm.density
                    setColor(0xF21D1D1D.toInt())
                    setStroke(dp(1f), 0x55FFD55A)
                }
                elevation = 12f * dm.density
                setPadding(dp(18f), dp(14f), dp(18f), dp(14f))
            }
            // gold accent bar
            card.addView(View(activity).apply {
                background = GradientDrawable().apply {
                    cornerRadius = 3f * dm.density; setColor(HudsonBrand.GOLD)
                }
                layoutParams = LinearLayout.LayoutParams(dp(4f), LinearLayout.LayoutParams.MATCH_PARENT)
                    .apply { rightMargin = dp(14f) }
            })
            val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            col.addView(TextView(activity).apply {
                text = wordmark(); textSize = 12f; setTextColor(Color.WHITE); letterSpacing = 0.03f
            })
            col.addView(TextView(activity).apply {
                text = headline; textSize = 17f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.WHITE); setPadding(0, dp(2f), 0, 0)
            })
            // Blank subtext is dropped as well as null, so no empty dim line is shown.
            if (!subtext.isNullOrBlank()) {
                col.addView(TextView(activity).apply {
                    text = subtext; textSize = 13f; setTextColor(0xFFBDBDBD.toInt())
                })
            }
            card.addView(col)

            // The anchor is only honored when it's still laid out and shown;
            // otherwise fall back to the centered slide below.
            val anchor = anchorView?.takeIf { it.width > 0 && it.height > 0 && it.isShown }
            // Anchor bounds relative to `root` (not the screen) -- the banner's
            // own FrameLayout.LayoutParams are root-relative coordinates.
            val anchorRect = anchor?.let {
                val rootLoc = IntArray(2).also { l -> root.getLocationOnScreen(l) }
                val anchorLoc = IntArray(2).also { l -> it.getLocationOnScreen(l) }
                intArrayOf(
                    anchorLoc[0] - rootLoc[0],
                    anchorLoc[1] - rootLoc[1],
                    it.width,
                    it.height,
                )
            }

            // Anchored: just right of the anchor, top-aligned with it; centered slide otherwise.
            val wrap = FrameLayout(activity)
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            )
            if (anchorRect != null) {
                lp.gravity = Gravity.TOP or Gravity.START
                // Root-relative example: root at screen (0,48), anchor at (100,148) sized 200x60
                // gives leftMargin 300 + 14dp and topMargin 100.
                lp.leftMargin = anchorRect[0] + anchorRect[2] + dp(14f)
                lp.topMargin = anchorRect[1]
                // With MATCH_PARENT width, the card stretches from right of the anchor to 16dp
                // short of the root's right edge.
                lp.rightMargin = dp(16f)
            } else {
                lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                lp.setMargins(dp(20f), dp(24f), dp(20f), 0)
            }
            wrap.layoutParams = lp
            wrap.addView(card)
            // The starting alpha and offset match the animators' from-values, so nothing is drawn
            // at the final spot before the slide.
            wrap.alpha = 0f
            wrap.translationY = -40f * dm.density
            root.addView(wrap)

            // The card is made clickable only when onClick is given.
            if (onClick != null) card.setOnClickListener {
                onClick()
                // The auto-dismiss stays scheduled; its later removeBanner finds the wrap detached
                // and does nothing.
                removeBanner(root, wrap)
            }

            android.animation.ObjectAnimator.ofFloat(wrap, "alpha", 0f, 1f).setDuration(260).start()
            android.animation.ObjectAnimator.ofFloat(wrap, "translationY", -40f * dm.density, 0f)
                .setDuration(320).start()

            val dismiss = Runnable {
                val out = android.animation.ObjectAnimator.ofFloat(wrap, "alpha", 1f, 0f).setDuration(280)
                out.start()
                // Removal waits 300ms, just past the 280ms fade, so the view leaves only once
                // invisible.
                main.postDelayed({ removeBanner(root, wrap) }, 300)
            }
            // Short values are raised to 1.5s: autoDismissMs = 500 still shows for 1500ms.
            main.postDelayed(dismiss, autoDismissMs.coerceAtLeast(1500))
        }
    }

    private fun removeBanner(root: ViewGroup, wrap: View) {
        // The parent check makes a second removal (after a tap, then the timeout) a no-op.
        runCatching { if (wrap.parent == root) root.removeView(wrap) }
    }
}
