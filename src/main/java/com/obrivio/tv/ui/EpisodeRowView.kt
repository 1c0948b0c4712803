/*
 * Builds a focusable vertical row in code, with a larger title line and a smaller meta line.
 * Callers fill both lines through bind. The background switches between a light tint when focused
 * and a faint dark tint otherwise, and the focus listener makes that switch on every focus change.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class EpisodeRowView(context: Context) : LinearLayout(context) {
    private val titleView = TextView(context).apply {
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 16f
    }
    private val metaView = TextView(context).apply {
        setTextColor(Color.parseColor("#C8FFFFFF"))
        textSize = 12f
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
        isFocusableInTouchMode = true
        setPadding(18, 16, 18, 16)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(metaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Sets the unfocused background at construction, so the row has its resting tint before
        // any focus event arrives.
        updateBackground(false)
        setOnFocusChangeListener { _, hasFocus -> updateBackground(hasFocus) }
    }

    fun bind(title: String, meta: String) {
        titleView.text = title
        metaView.text = meta
        // GONE, rather than INVISIBLE, lets a blank meta take no space, so the title alone sits
        // centered.
        metaView.visibility = if (meta.isBlank()) View.GONE else View.VISIBLE
    }

    private fun updateBackground(hasFocus: Boolean) {
        // A new ColorDrawable is created on every focus change.
        background = if (hasFocus) ColorDrawable(0x33FFFFFF) else ColorDrawable(0x11000000)
    }
}
