/*
 * Builds a vertical LinearLayout of focusable TextView keys: four character rows and an action row
 * with Space, backspace, Clear and Done. Each key forwards its press to one of the nullable
 * callbacks, so an unset callback makes that key do nothing. show makes the view visible and then
 * focuses the first key created, while hide sets it GONE.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * On-screen keyboard for the Android TV interface.
 *
 * Navigation on a TV remote:
 *   - D-pad moves between keys (showing the keyboard focuses the top-left key).
 *   - Center/Select activates the focused key.
 */
class TvKeyboardView(context: Context) : LinearLayout(context) {

    /**
     * Set once to the first key built, the "1" key, and focused by show().
     */
    private var firstKey: View? = null

    var onKey: ((Char) -> Unit)? = null
    var onBackspace: (() -> Unit)? = null
    var onClear: (() -> Unit)? = null
    var onClose: (() -> Unit)? = null

    private val colBg = 0xF20A0A18.toInt()
    private val colKey = 0xFF1A2040.toInt()
    private val colKeyFocus = 0xFF2C3A6B.toInt()
    private val colText = 0xFFFFFFFF.toInt()
    private val colAccent = 0xFF4488FF.toInt()

    init {
        orientation = VERTICAL
        setBackgroundColor(colBg)
        setPadding(dp(16), dp(14), dp(16), dp(16))

        addRow("1234567890")
        addRow("qwertyuiop")
        addRow("asdfghjkl")
        addRow("zxcvbnm")
        addActionRow()
    }

    /**
     * A getter with no backing field, so dp() can be used from the init block above. dp truncates:
     * at density 1.5, dp(6) is 9.
     */
    private val density get() = resources.displayMetrics.density
    private fun dp(v: Int): Int = (v * density).toInt()

    private fun addRow(chars: String) {
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            // The new row has no params yet, so the cast yields null and full-width, wrap-height
            // params with a 6dp bottom gap are created.
            layoutParams = (layoutParams as? LayoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)).apply {
                bottomMargin = dp(6)
            }
        }
        for (ch in chars) {
            val key = makeKey(ch.toString(), weight = 1f) { onKey?.invoke(ch) }
            if (firstKey == null) firstKey = key
            row.addView(key)
        }
        addView(row)
    }

    private fun addActionRow() {
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
        }
        // The weights sum to 8.6, so Space takes about 47% of the row width.
        row.addView(makeKey("Space", weight = 4f) { onKey?.invoke(' ') })
        row.addView(makeKey("⌫", weight = 1.4f) { onBackspace?.invoke() })
        row.addView(makeKey("Clear", weight = 1.6f) { onClear?.invoke() })
        row.addView(makeKey("Done", weight = 1.6f, accent = true) { onClose?.invoke() })
        addView(row)
    }

    private fun makeKey(label: String, weight: Float, accent: Boolean = false, onPress: () -> Unit): TextView {
        return TextView(context).apply {
            text = label
            setTextColor(if (accent) colAccent else colText)
            textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            isFocusable = true
            isFocusableInTouchMode = false
            setBackgroundColor(colKey)
            setPadding(dp(6), dp(12), dp(6), dp(12))
            // Zero width plus a weight shares out the row width: each of the ten digit keys gets a
            // tenth, and each of the seven keys on the last letter row gets a seventh.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, weight).apply {
                leftMargin = dp(3)
                rightMargin = dp(3)
            }
            setOnClickListener { onPress() }
            // Focus, not touch, drives the highlight, since keys can't take focus in touch mode.
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) colKeyFocus else colKey)
            }
        }
    }

    fun show() {
        visibility = VISIBLE
        // Posted so the request runs after the visibility change, on a later turn of the UI
        // thread.
        post { firstKey?.requestFocus() }
    }

    fun hide() { visibility = GONE }
    fun isShowing(): Boolean = visibility == VISIBLE
}
