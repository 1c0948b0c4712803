package com.obrivio.tv.ui

import android.content.Context
import java.util.Calendar

/** Calendar-aware UI toggles (e.g. holiday banners). */
object SeasonalTheme {
    /**
     * Volatile so a change made on one thread is seen by readers on others.
     */
    @JvmField
    @Volatile
    var enabled: Boolean = false

    /**
     * True when today is the Memorial Day federal holiday (last Monday of May) and [enabled] is true.
     */
    fun isMemorialDay(now: Calendar = Calendar.getInstance()): Boolean {
        if (!enabled) return false
        // Calendar.MONTH is zero-based; the MAY constant handles that.
        if (now.get(Calendar.MONTH) != Calendar.MAY) return false
        val lastDayOfMay = (now.clone() as Calendar).apply {
            set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
        }
        val dow = lastDayOfMay.get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so Monday gives 0; a last day of 31 on Sunday
        // steps back 6 to 25.
        val daysBackToMonday = (dow + 5) % 7
        val memorialDay = lastDayOfMay.get(Calendar.DAY_OF_MONTH) - daysBackToMonday
        return now.get(Calendar.DAY_OF_MONTH) == memorialDay
    }

    /**
     * Returns true once per calendar day per [tag] (persisted), then false on later calls the same day.
     */
    fun consumeDailyBanner(context: Context, tag: String): Boolean {
        val prefs = context.applicationContext.getSharedPreferences("seasonal_theme", Context.MODE_PRIVATE)
        val key = "banner_$tag"
        val today = dayStamp()
        // Stamps read year*10000 + month*100 + day, with month one-based; the default 0 never
        // matches, so the first call returns true.
        if (prefs.getInt(key, 0) == today) return false
        prefs.edit().putInt(key, today).apply()
        return true
    }

    private fun dayStamp(c: Calendar = Calendar.getInstance()): Int =
        c[Calendar.YEAR] * 10_000 + (c[Calendar.MONTH] + 1) * 100 + c[Calendar.DAY_OF_MONTH]
}
