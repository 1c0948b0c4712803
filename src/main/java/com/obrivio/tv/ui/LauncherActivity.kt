/*
 * Extends the plain platform Activity rather than AppCompatActivity and builds its views in code.
 * It shows a centered white message on a black background that confirms the app has started.
 */
package com.obrivio.tv.ui

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

class LauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(60, 60, 60, 60)
            setBackgroundColor(0xFF000000.toInt())
        }
        val tv = TextView(context).apply {
            // trimIndent removes the shared leading indentation and the first and last blank
            // lines, and keeps the inner blank lines as spacing.
            text = """
                HudsonTV

                LAUNCH OK ✅

                (If you see this, the app is launching.
                Any other screen issues are inside AppCompat/UI.)
            """.trimIndent()
            textSize = 20f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = android.view.Gravity.CENTER
        }
        layout.addView(tv)
        setContentView(layout)
    }
}
