/*
 * Hosts the preference UI. onCreate forces a dark themed window and places a SettingsFragment in
 * the content view, showing a plain text screen instead if that step throws. Nested preference
 * screens open as new SettingsFragment instances on the back stack.
 */
package com.obrivio.tv.ui

import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.obrivio.tv.R

class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme and night mode are set before super.onCreate so the window and fragment are
        // inflated with them.
        setTheme(R.style.Theme_HudsonTV_Settings)
        delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        super.onCreate(savedInstanceState)

        val ok = runCatching {
            // After recreation the fragment manager restores the fragment itself, so adding it
            // only on first creation avoids a second copy.
            if (savedInstanceState == null) {
                supportFragmentManager
                    .beginTransaction()
                    .replace(android.R.id.content, SettingsFragment())
                    .commitNow()
            }
            true
        }.getOrDefault(false)

        if (!ok) showFallback()
    }

    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen): Boolean {
        val args = Bundle()
        // The nested screen's key becomes the root of the new fragment. The back stack entry lets
        // Back return to the parent screen, and returning true tells the library that the
        // navigation is handled.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.key)

        val f = SettingsFragment().apply { arguments = args }
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, f)
            .addToBackStack(pref.key)
            .commit()

        setTitle(pref.title)
        return true
    }

    private fun showFallback() {
        val scroll = ScrollView(this).apply {
            setBackgroundColor(0xFF000000.toInt())
            isFillViewport = true
        }

        val root = FrameLayout(this).apply {
            setPadding(dp(24), dp(24), dp(24), dp(24))
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }

        val tv = TextView(this).apply {
            text = "Settings failed to load.\n\nOpen Logcat and paste the crash stacktrace here so we can patch the exact line."
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 16f
            gravity = Gravity.START
        }

        root.addView(tv)
        scroll.addView(root)
        setContentView(scroll)
    }

    /**
     * Converts dp to pixels, truncating; e.g. 24 dp at density 2.0 gives 48 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
