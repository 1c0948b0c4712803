/*
 * Opens VodLibraryActivity in movies mode through its vod_mode extra, then finishes. Other extras
 * this activity received are not passed on.
 */
package com.obrivio.tv.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class MoviesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, VodLibraryActivity::class.java).apply {
            putExtra("vod_mode", "movies")
        }
        startActivity(intent)
        finish()
    }
}
