/*
 * Builds a full-screen, centered column of four text rows for one route: its icon, its label, a
 * gold "Coming to Premium" tag and a dim hint, all colored from PremiumPalette. Clicking the view
 * runs the supplied onOpenMenu callback.
 */
package com.obrivio.tv.ui.premium

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A routed but not-yet-built destination. Clean, on-brand "coming soon" state so
 * every nav slot does something.
 */
class PremiumPlaceholderView(
    context: Context,
    private val route: PremiumRoute,
    private val onOpenMenu: () -> Unit,
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(PremiumPalette.navy)
        // The view has no focusable children, so it must take focus itself for a remote's select
        // key to reach the click listener below.
        isFocusable = true
        isFocusableInTouchMode = true

        TextView(context).also {
            it.text = route.icon
            it.textSize = 54f
            it.gravity = Gravity.CENTER
            addView(it)
        }
        TextView(context).also {
            it.text = route.label
            it.setTextColor(PremiumPalette.ink)
            it.textSize = 28f
            it.typeface = Typeface.DEFAULT_BOLD
            it.gravity = Gravity.CENTER
            addView(it)
        }
        TextView(context).also {
            it.text = "Coming to Premium"
            it.setTextColor(PremiumPalette.gold)
            it.textSize = 12f
            // Letter spacing is in ems, so 0.24 adds about a quarter of the text size between
            // letters.
            it.letterSpacing = 0.24f
            it.typeface = Typeface.MONOSPACE
            it.gravity = Gravity.CENTER
            // Padding is in raw pixels, unlike textSize (sp), so these gaps do not scale with
            // screen density.
            it.setPadding(0, 10, 0, 0)
            addView(it)
        }
        TextView(context).also {
            it.text = "MENU / BACK to return"
            it.setTextColor(PremiumPalette.ink3)
            it.textSize = 12f
            it.gravity = Gravity.CENTER
            it.setPadding(0, 26, 0, 0)
            addView(it)
        }
        // Clicking the placeholder opens the menu.
        setOnClickListener { onOpenMenu() }
    }
}
