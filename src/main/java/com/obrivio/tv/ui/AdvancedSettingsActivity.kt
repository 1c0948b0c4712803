/*
 * Shows the advanced settings layout with one back button that gets focus on open and closes the
 * screen on click, on Enter or D-pad center release, or on Back.
 */
package com.obrivio.tv.ui

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.obrivio.tv.R

class AdvancedSettingsActivity : AppCompatActivity() {
    private lateinit var backButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advanced_settings)

        backButton = findViewById(R.id.advancedBackButton)
        backButton.isFocusable = true
        backButton.isFocusableInTouchMode = true
        backButton.requestFocus()

        backButton.setOnClickListener { finish() }
        // Acts only on key release and consumes it, so a remote press calls finish() once.
        backButton.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            ) {
                finish()
                true
            } else {
                false
            }
        }
    }

    /**
     * Back is consumed on key down, so the default back handling never runs here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
