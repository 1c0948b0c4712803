/*
 * The new intent carries none of the extras this activity was started with, and finishing keeps it
 * off the back stack.
 */
package com.obrivio.tv.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Forwards straight to [HomeActivity] and finishes.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }
}
