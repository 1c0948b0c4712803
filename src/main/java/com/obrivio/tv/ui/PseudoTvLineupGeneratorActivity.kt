/*
 * Builds a static info screen entirely in code: a full-screen black vertical layout holding a
 * centered bold title and a smaller translucent-white note. It has no XML layout and no
 * interaction.
 */
package com.obrivio.tv.ui

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class PseudoTvLineupGeneratorActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val ctx = this
    val root = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.BLACK)
      gravity = Gravity.CENTER
      layoutParams = android.view.ViewGroup.LayoutParams(
        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
      )
      setPadding(dp(24), dp(24), dp(24), dp(24))
    }

    root.addView(TextView(ctx).apply {
      text = "Pseudo TV Lineup Generator"
      setTextColor(Color.WHITE)
      textSize = 22f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
    })
    root.addView(TextView(ctx).apply {
      text = "Coming soon.\n\nNext step is Synology sourcing (A: generate JSON lineup locally), then optional server sync."
      setTextColor(0xB3FFFFFF.toInt())
      textSize = 14f
      gravity = Gravity.CENTER
      setPadding(0, dp(12), 0, 0)
    })

    setContentView(root)
  }

  /**
   * Converts dp to pixels and truncates; 24 dp at density 2.0 gives 48 px.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
