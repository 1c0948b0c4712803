/*
 * Builds a focusable horizontal row with one white title and a background that reflects focus and
 * selection. bind stores the selected flag so the focus listener can redraw with it later.
 * updateBackground chooses the colour with focus first, then selection, then the default.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class SeasonRowView(context: Context) : LinearLayout(context) {
    private val titleView: TextView = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 16f
    }

    private var isRowSelected = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
        isFocusableInTouchMode = true
        // These values are in pixels, so the row's spacing changes with screen density.
        setPadding(18, 16, 18, 16)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Shows the unselected, unfocused background until bind is called.
        updateBackground(false, false)
        setOnFocusChangeListener { _, hasFocus ->
            updateBackground(isRowSelected, hasFocus)
        }
    }

    fun bind(title: String, selected: Boolean) {
        titleView.text = title
        isRowSelected = selected
        updateBackground(selected, hasFocus())
    }

    private fun updateBackground(selected: Boolean, focused: Boolean) {
        setBackground(
            ColorDrawable(
                Color.parseColor(
                    when {
                        focused -> "#33FFFFFF"
                        selected -> "#22FFFFFF"
                        else -> "#11000000"
                    }
                )
            )
        )
    }
}
