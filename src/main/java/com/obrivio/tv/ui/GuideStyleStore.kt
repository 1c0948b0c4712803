/*
 * Stores the guide style as its string id in a private preferences file and reads it back through
 * GuideStyle.fromId.
 */
package com.obrivio.tv.ui

import android.content.Context

/**
 * Persists the schedule style preference in shared preferences.
 */
class GuideStyleStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key and an unrecognized stored id both resolve to LIST_GRID.
     */
    fun get(): GuideStyle = GuideStyle.fromId(prefs.getString(KEY_STYLE, GuideStyle.LIST_GRID.id))

    fun set(style: GuideStyle) {
        prefs.edit().putString(KEY_STYLE, style.id).apply()
    }

    companion object {
        private const val PREFS = "hudson_tv_prefs"
        const val KEY_STYLE = "pref_guide_style"
    }
}
