package com.obrivio.tv.catchup

import android.content.Context
import com.obrivio.tv.data.XtreamChannel

/**
 * Whether the provider supports Catch-up at all: true if any channel the
 * provider returned has [XtreamChannel.tvArchive] set.
 *
 * The result is cached in SharedPreferences so it can be read without the
 * channel list.
 */
object CatchupSupport {
    private const val PREFS = "hudson_catchup_support"
    private const val KEY = "available"

    /**
     * An empty channel list always yields false.
     */
    fun providerSupportsCatchup(channels: List<XtreamChannel>): Boolean =
        channels.isNotEmpty() && channels.any { it.tvArchive }

    fun cacheAvailability(ctx: Context, channels: List<XtreamChannel>) {
        // The application context keeps the preferences lookup from holding this caller.
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, providerSupportsCatchup(channels)).apply()
    }

    /**
     * Reads false until availability has been cached.
     */
    fun isAvailableCached(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY, false)
}
