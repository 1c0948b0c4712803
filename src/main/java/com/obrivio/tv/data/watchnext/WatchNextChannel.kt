package com.obrivio.tv.data.watchnext

import android.content.Context

/** The app's Android TV "Watch Next" row; its rows are written by [WatchNextSync]. */
object WatchNextChannel {

    /** Refreshes the row from the watch progress (debounced, off the caller's thread). */
    fun sync(context: Context) {
        WatchNextSync.requestSync(context)
    }
}
