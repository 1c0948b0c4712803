package com.obrivio.tv.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.VideoView
import com.obrivio.tv.R

/**
 * Exit vanity outro.
 *
 * Plays the bundled `vanity_outro` clip inside a centered 16:9 frame at ~62% of the screen height.
 * Any key (or clip end) dismisses and exits the app via `finishAffinity()`.
 *
 * Fallbacks:
 *  - If the raw video can't be played, we skip straight to exiting.
 *  - A 12s safety-dwell timer ensures we exit even if playback stalls / never fires completion.
 *  - One exit path only — guarded so a completion firing while a key was pressed can't double-exit.
 */
class ExitVanityActivity : Activity() {

    companion object {
        /** Hard dwell cap: guarantees exit even on a stuck player. */
        private const val MAX_DWELL_MS = 12000L

        fun launch(from: Activity) {
            val i = Intent(from, ExitVanityActivity::class.java).apply {
                // Clears the caller's task so the outro runs alone, and finishAffinity then ends
                // the app.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            from.startActivity(i)
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set once by exitNow; completion, error, keys and the watchdog all call it.
     */
    private var exited = false

    private val watchdog = Runnable { exitNow() }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Immersive black.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val metrics = resources.displayMetrics
        val screenH = metrics.heightPixels
        // For a 1080 px screen: height 669, width 669 × 16 / 9 = 1189, both truncated.
        val videoH = (screenH * 0.62f).toInt()
        val videoW = (videoH * 16f / 9f).toInt()

        // ~62% height, 16:9, centered.
        val frame = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(videoW, videoH, Gravity.CENTER)
        }

        val video = VideoView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        }
        video.setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.vanity_outro}"))
        video.setOnPreparedListener { mp ->
            mp.isLooping = false
            // A failing setVolume must not stop the clip from starting.
            runCatching { mp.setVolume(1f, 1f) }
            video.start()
        }
        video.setOnCompletionListener { exitNow() }
        video.setOnErrorListener { _, _, _ ->
            // Cannot decode the clip — never trap the user; exit quietly.
            exitNow()
            // Returning true marks the error handled so VideoView does not act on it further.
            true
        }
        frame.addView(video)

        // Small covering mask bottom-right.
        val labelW = (videoW * 0.14f).toInt()
        val labelH = (videoH * 0.09f).toInt()
        val pad = (videoW * 0.01f).toInt()
        val mask = View(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(labelW, labelH, Gravity.BOTTOM or Gravity.END).apply {
                bottomMargin = pad
                rightMargin = pad
            }
        }
        frame.addView(mask)

        root.addView(frame)
        setContentView(root)

        // Posted last; exitNow and onDestroy remove it so it never fires after exit.
        mainHandler.postDelayed(watchdog, MAX_DWELL_MS)
    }

    @Suppress("DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The first key of any kind is consumed and exits; later keys fall through.
        if (!exited) {
            exitNow()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun exitNow() {
        if (exited) return
        exited = true
        mainHandler.removeCallbacks(watchdog)
        finishAffinity()
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(watchdog)
        super.onDestroy()
    }
}
