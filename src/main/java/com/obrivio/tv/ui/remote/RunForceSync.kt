/*
 * Calls flushPending with the application context and true.
 */
package com.obrivio.tv.ui.remote

import android.content.Context

internal suspend fun runForceSync(context: Context) {
    val app = context.applicationContext
    PlaybackLanSyncManager.flushPending(app, true)
}
