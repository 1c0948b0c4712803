/*
 * Shows the current pairing code from RemoteServerManager in large text on a dimmed overlay built
 * entirely in code. While the activity is started, a runnable on the main looper re-reads the code
 * every second, so a changed code appears within about a second. onStop cancels that loop. The
 * window keeps the screen on while it is shown.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.max

class PairingCodeActivity : AppCompatActivity() {
    /**
     * Bound to the main looper, so the refresh runs on the UI thread that owns codeView.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var codeView: TextView

    // Refreshes the displayed pairing code once per second while visible.
    private val refreshRunnable = object : Runnable {
        override fun run() {
            updateCode()
            // Reposts itself, so the loop only ends when onStop removes it.
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        // Must come before onStart, because buildUi assigns the lateinit codeView that updateCode
        // writes to.
        setContentView(buildUi())
    }

    override fun onStart() {
        super.onStart()
        // Fills in the code at once, so the "000 000" placeholder is not shown until the first
        // tick.
        updateCode()
        handler.post(refreshRunnable)
    }

    override fun onStop() {
        super.onStop()
        // Without this, the loop would keep posting while the activity is hidden.
        handler.removeCallbacks(refreshRunnable)
    }

    private fun updateCode() {
        val code = RemoteServerManager.currentPairingCode()
        // Groups the code in threes: "123456" becomes "123 456", and a 7-character code becomes
        // "123 456 7".
        codeView.text = code.chunked(3).joinToString(" ")
    }

    private fun buildUi(): View {
        val ctx: Context = this
        val root = FrameLayout(ctx).apply {
            // An alpha of 0xCC is about 80% opaque black.
            setBackgroundColor(0xCC000000.toInt())
        }

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(32), dp(32), dp(32), dp(32))
            setBackgroundColor(0xFF000000.toInt())
        }

        val title = TextView(ctx).apply {
            text = "Pair HudsonTV Remote"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 26f
            gravity = Gravity.CENTER
        }
        val subtitle = TextView(ctx).apply {
            text = "Enter this code on your phone"
            setTextColor(0xFFBBBBBB.toInt())
            textSize = 16f
            gravity = Gravity.CENTER
        }
        codeView = TextView(ctx).apply {
            text = "000 000"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 48f
            gravity = Gravity.CENTER
            letterSpacing = 0.20f
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }

        card.addView(title)
        card.addView(space())
        card.addView(subtitle)
        card.addView(space(24))
        card.addView(codeView)

        root.addView(
            card,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        return root
    }

    private fun space(h: Int = 12): View {
        return View(this).apply {
            // A spacer 1 px wide and h dp tall, 12 dp by default.
            layoutParams = LinearLayout.LayoutParams(1, dp(h))
        }
    }

    /**
     * Scales by screen density, truncates and enforces at least 1 px. For example, 32 dp at
     * density 1.5 gives 48 px, and 0 dp gives 1.
     */
    private fun dp(v: Int): Int = max(1, (v * resources.displayMetrics.density).toInt())
}
