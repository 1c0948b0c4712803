/*
 * Redirects to PlayerActivity with all incoming extras copied, setting the playback mode to live
 * when the caller gave none. It then finishes so it leaves no back-stack entry.
 */
package com.obrivio.tv.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class LivePlayerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val forward = Intent(this, PlayerActivity::class.java).apply {
            putExtras(intent ?: Intent())
            if (!hasExtra("extra_playback_mode")) {
                putExtra("extra_playback_mode", "live")
            }
        }
        startActivity(forward)
        finish()
    }
}
