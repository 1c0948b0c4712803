/*
 * Lets the user set the overscan size by shrinking or growing a yellow-outlined frame inside the
 * screen. The left/down and right/up keys change percent, and render then recomputes the frame's
 * margins from the display size. Only OK writes percent to AppPreferences, so leaving any other
 * way keeps the stored value.
 */
package com.obrivio.tv.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obrivio.tv.data.AppPreferences

/**
 * Fit to Screen (overscan): a frame drawn at the stored percentage of the screen. Left / right
 * shrink or grow it a percent at a time (MIN_PERCENT..100); OK saves it, Back leaves it as it was.
 */
class ScreenFitActivity : AppCompatActivity() {

    private var percent = 100
    private lateinit var frame: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored value outside 85..100 is clamped before it is shown.
        percent = AppPreferences.get(this).screenFitPercent.coerceIn(MIN_PERCENT, 100)
        frame = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 18f
            setTextColor(0xFFFFFFFF.toInt())
            // The stroke width is 4 dp converted to pixels. The drawable has no fill, so only the
            // outline shows.
            background = GradientDrawable().apply { setStroke((4 * resources.displayMetrics.density).toInt(), 0xFFFFD55A.toInt()) }
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0xFF0A0E1A.toInt())
            addView(frame, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        })
        render()
    }

    private fun render() {
        val dm = resources.displayMetrics
        // Each side gets half of the missing share. On a 1920 px wide screen at 90%, that is 1920
        // × 10 / 200 = 96 px on the left and 96 px on the right.
        val insetX = (dm.widthPixels * (100 - percent) / 200f).toInt()
        val insetY = (dm.heightPixels * (100 - percent) / 200f).toInt()
        (frame.layoutParams as FrameLayout.LayoutParams).setMargins(insetX, insetY, insetX, insetY)
        // The margins are changed on the existing layout params, so requestLayout is needed for
        // the new size to take effect.
        frame.requestLayout()
        frame.text = "Fit to Screen: $percent%\n\n◀ ▶ adjust until the yellow frame is fully visible · OK saves"
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Down acts like left and up acts like right. At the limits the value stays the same,
            // but render still runs.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN -> percent = (percent - 1).coerceAtLeast(MIN_PERCENT)
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP -> percent = (percent + 1).coerceAtMost(100)
            // Saving ends the screen right away, so render is not called.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                AppPreferences.get(this).screenFitPercent = percent
                HudsonBrand.toast(this, "Screen fit saved: $percent%")
                finish()
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        // This is reached only by the four arrow keys, because every other branch returns earlier.
        render()
        return true
    }

    private companion object {
        const val MIN_PERCENT = 85
    }
}
