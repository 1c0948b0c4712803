/*
 * Builds a full-screen settings view that shows home-style cards and lets the user pick one. The
 * init block filters the style list, checks the stored `homeStyle` key to mark the current card,
 * and lays out a title, a subtitle and a centred row of cards. Each card comes from `buildCard`,
 * which attaches focus feedback (scale plus gold outline) and a click handler. `selectStyle` saves
 * the chosen key first, then launches that style's activity and finishes the hosting activity.
 */
package com.obrivio.tv.ui.premium

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.FireHomeActivity
import com.obrivio.tv.ui.SparkHomeActivity
import com.obrivio.tv.ui.tvbox.TvBoxHomeActivity

/**
 * Premium home-style picker — a row of home-style cards; picking one stores
 * the choice and relaunches the matching home activity.
 * Settings → Home Style. Backed by [AppPreferences.getHomeStyle].
 *
 * Each tile is a 150dp square; the BIG 11 tile uses the Premium brand
 * mark (ink bars + gold headline stripe), other tiles show the first
 * letter of their label.
 */
class PremiumSwitchMenuView @JvmOverloads constructor(
    context: Context,
) : FrameLayout(context) {

    /**
     * `key` is the value written to and compared against `AppPreferences.homeStyle`. `target` is
     * the activity class launched when the card is picked.
     */
    private data class Style(
        val key: String,
        val label: String,
        val tileColor: Int,
        val target: Class<out android.app.Activity>,
        val isBig11: Boolean = false,
    )

    init {
        setBackgroundColor(PremiumPalette.navy)
        isFocusable = true
        isFocusableInTouchMode = true

        /**
         * After the filter, only the "premium" entry remains, so the row holds a single card at
         * index 0. That card gets no start margin and receives the initial focus.
         */
        val styles = listOf(
            // Only the BIG 11 style is offered in the picker.
            Style("tvbox", "TvBox Classic", Color.parseColor("#2A3A52"), TvBoxHomeActivity::class.java),
            Style("fire", "Fire Style", Color.parseColor("#4A2F1F"), FireHomeActivity::class.java),
            Style("spark", "Spark", Color.parseColor("#3A2A52"), SparkHomeActivity::class.java),
            Style("premium", "BIG 11", Color.parseColor("#1C2A1F"), HudsonPremiumActivity::class.java, isBig11 = true),
        ).filter { it.isBig11 }

        val prefs = AppPreferences.get(context)
        /**
         * Each style key is compared with this stored value. If the value matches no key, no card
         * shows the CURRENT badge and every name uses the dimmer `ink2` colour.
         */
        val current = prefs.homeStyle

        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        val title = TextView(context).apply {
            text = "SETTINGS · HOME STYLE"
            setTextColor(PremiumPalette.gold)
            typeface = Typeface.MONOSPACE
            textSize = 12f
            letterSpacing = 0.2f
            gravity = Gravity.CENTER
        }
        panel.addView(title)

        val subtitle = TextView(context).apply {
            text = "Choose how your home screen looks"
            setTextColor(PremiumPalette.ink)
            typeface = Typeface.DEFAULT_BOLD
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, dp(40))
        }
        panel.addView(subtitle)

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        styles.forEachIndexed { idx, style ->
            val card = buildCard(style, isCurrent = (style.key == current))
            val cardParams = LinearLayout.LayoutParams(dp(150), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                if (idx > 0) marginStart = dp(24)
            }
            row.addView(card, cardParams)
            // Posted so the focus request runs only after the card has been added to the row and
            // the view is attached.
            if (idx == 0) card.post { card.requestFocus() }
        }
        panel.addView(row)

        addView(panel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * Converts dp to pixels and truncates the fraction, e.g. density 1.5 turns 150 into 225 and 24
     * into 36.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    @SuppressLint("SetTextI18n")
    private fun buildCard(style: Style, isCurrent: Boolean): View {
        val tile = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isFocusable = true
            // Not focusable in touch mode, so a tap on a touch screen fires the click at once
            // instead of first taking focus.
            isFocusableInTouchMode = false
        }
        // The square tile art — 150×150 with rounded corners and a coloured
        // background. The BIG 11 tile uses the brand mark; the others
        // use a flat style-letter mark.
        val bg = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(style.tileColor)
        }
        val art = FrameLayout(context).apply {
            background = bg
        }
        val mark = if (style.isBig11) buildBrandMark(dp(56)) else plainGlyph(style.label)
        art.addView(mark, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        tile.addView(art, LinearLayout.LayoutParams(dp(150), dp(150)))

        val nameView = TextView(context).apply {
            text = style.label
            setTextColor(if (isCurrent) PremiumPalette.ink else PremiumPalette.ink2)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, dp(4))
        }
        tile.addView(nameView)

        val currentBadge = TextView(context).apply {
            text = "● CURRENT"
            setTextColor(PremiumPalette.goldHi)
            typeface = Typeface.MONOSPACE
            textSize = 10f
            letterSpacing = 0.1f
            gravity = Gravity.CENTER
            // INVISIBLE rather than GONE keeps the badge's space, so cards with and without the
            // badge stay the same height.
            visibility = if (isCurrent) View.VISIBLE else View.INVISIBLE
        }
        tile.addView(currentBadge)

        tile.setOnFocusChangeListener { _, hasFocus ->
            tile.animate().cancel()
            tile.animate()
                .scaleX(if (hasFocus) 1.08f else 1f)
                .scaleY(if (hasFocus) 1.08f else 1f)
                .setDuration(150L)
                .setInterpolator(PremiumMotion.EASE)
                .start()
            // This changes the same drawable used as the art background, so the gold outline hugs
            // the rounded tile. A width of 0 removes it.
            bg.setStroke(if (hasFocus) dp(2) else 0, PremiumPalette.gold)
        }
        tile.setOnClickListener {
            selectStyle(style)
        }
        return tile
    }

    private fun plainGlyph(label: String): View = TextView(context).apply {
        text = label.take(1)
        setTextColor(PremiumPalette.ink2)
        textSize = 40f
        typeface = Typeface.DEFAULT_BOLD
    }

    @SuppressLint("SetTextI18n")
    private fun buildBrandMark(tile: Int): View {
        val container = FrameLayout(context).apply {
            // This width is replaced when `buildCard` adds the mark with WRAP_CONTENT params; the
            // explicit 112px height is replaced the same way.
            layoutParams = LayoutParams(tile + (tile * 0.16f).toInt(), tile)
        }
        buildBrandMarkBar(container, width = (tile * 0.16f).toInt(), height = tile, color = PremiumPalette.ink, leftFraction = 0.18f)
        buildBrandMarkBar(container, width = (tile * 0.16f).toInt(), height = tile, color = PremiumPalette.ink, leftFraction = 0.66f)
        // Gold horizontal stripe across at ~50% height
        val stripe = View(context).apply {
            setBackgroundColor(PremiumPalette.gold)
        }
        container.addView(stripe, LayoutParams(tile, (tile * 0.14f).toInt()).apply {
            topMargin = (tile * 0.43f).toInt()
        })
        return container
    }

    private fun buildBrandMarkBar(
        parent: FrameLayout,
        width: Int,
        height: Int,
        color: Int,
        leftFraction: Float,
    ): View {
        val bar = View(context).apply {
            setBackgroundColor(color)
        }
        parent.addView(bar, LayoutParams(width, height).apply {
            // The left offset is measured against `height` (the tile size), not the container
            // width, so both bars sit in the same place for any tile size.
            leftMargin = (height * leftFraction).toInt()
        })
        return bar
    }

    private fun selectStyle(style: Style) {
        // Without an Activity context, nothing is saved and nothing is launched.
        val act = context as? android.app.Activity ?: return
        // The key is written before the launch so the new home activity reads the updated style on
        // start-up.
        AppPreferences.get(context).homeStyle = style.key
        Toast.makeText(context, "Home style set: ${style.label}", Toast.LENGTH_SHORT).show()
        try {
            // CLEAR_TOP removes any activities above an existing instance of the target in the
            // task; `finish()` then closes the activity hosting this picker.
            act.startActivity(Intent(context, style.target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            act.finish()
        } catch (_: Throwable) { /* launch failures are ignored */ }
    }
}
