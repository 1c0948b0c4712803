package com.obrivio.tv.debug

import android.app.Activity
import android.os.Bundle

/**
 * Zero-UI activity that finishes immediately after being created.
 */
class DebugNavActivity : Activity() {

    companion object {
        private const val TOKEN = "htvdbg"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing inside onCreate means no window is shown and the activity ends at once.
        finish()
    }
}
