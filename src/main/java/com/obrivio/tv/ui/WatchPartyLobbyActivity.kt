/*
 * Builds a full-screen, opaque FrameLayout in code and places a WatchPartyFragment into it on
 * first creation.
 */
package com.obrivio.tv.ui

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

/**
 * Standalone Watch Party screen — hosts [WatchPartyFragment] in a plain full-screen container.
 */
class WatchPartyLobbyActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val root = FrameLayout(this).apply {
      // The replace call below targets this same id, so the fragment attaches into this container.
      id = ROOT_ID
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
      // Fully opaque near-black so nothing below bleeds through.
      setBackgroundColor(0xFF090909.toInt())
      isFocusable = false
      descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }
    setContentView(root)
    // After recreation the fragment manager restores the existing fragment, so replacing again
    // would discard it.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction()
        .replace(ROOT_ID, WatchPartyFragment())
        .commit()
    }
  }

  companion object {
    private const val ROOT_ID = 2131755521
  }
}
