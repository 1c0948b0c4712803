package com.obrivio.tv.ui.tvbox

import android.app.Activity
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The plain focusable list the small settings screens (manage channels, appearance, redeem)
 * are built from: a title and rows of text, in the settings hub's colours.
 */
internal class SettingsList(private val activity: Activity, title: String) {
    private val dens = activity.resources.displayMetrics.density
    val rows: LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val titleView = TextView(activity).apply {
        text = title
        textSize = 24f
        setTextColor(0xFFFFD55A.toInt())
        setPadding(0, 0, 0, dp(16))
    }

    init {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0A0E1A.toInt())
            setPadding(dp(48), dp(32), dp(48), dp(32))
            addView(titleView)
            addView(ScrollView(activity).apply { addView(rows) })
        }
        activity.setContentView(root)
    }

    fun dp(v: Int) = (v * dens).toInt()

    /** Adds a focusable row; [onClick] runs on OK / tap. */
    fun row(text: String, onClick: ((TextView) -> Unit)? = null): TextView = TextView(activity).apply {
        this.text = text
        textSize = 17f
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(0xFFE9EEF8.toInt())
        setPadding(dp(16), dp(8), dp(16), dp(8))
        if (onClick != null) {
            isFocusable = true
            isClickable = true
            setOnClickListener { onClick(this) }
            setOnFocusChangeListener { _, f -> setBackgroundColor(if (f) 0xFF18203E.toInt() else 0) }
        }
        rows.addView(this)
    }
}
