/*
 * Hosts a full-screen view that the shared PlaybackController draws into, and keeps the screen on
 * while it is shown. onCreate attaches the view and starts playing the URL passed in the intent.
 * onStop detaches the view and onStart reattaches it. The detached flag stops the first onStart
 * after onCreate from attaching a second time.
 */
package com.obrivio.tv.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.obrivio.tv.databinding.ActivityFullscreenPlayerBinding

class FullscreenPlayerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityFullscreenPlayerBinding
    private var detached = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityFullscreenPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        PlaybackController.attach(binding.fullPlayerView, this)

        val url = intent.getStringExtra(EXTRA_URL)
        val title = intent.getStringExtra(EXTRA_TITLE)
        // Without a non-blank URL the view is attached but no playback is started.
        if (!url.isNullOrBlank()) {
            PlaybackController.play(url, title, true)
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-attaches the view if it was released when the screen was hidden.
        if (detached) {
            PlaybackController.attach(binding.fullPlayerView, this)
            detached = false
        }
        binding.fullPlayerView.requestFocus()
    }

    override fun onStop() {
        super.onStop()
        PlaybackController.detach(binding.fullPlayerView)
        detached = true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back finishes the activity directly instead of going through the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"
    }
}
