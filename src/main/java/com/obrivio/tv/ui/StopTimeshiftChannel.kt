package com.obrivio.tv.ui

import android.content.Context
import com.obrivio.tv.ui.timeshift.TimeshiftStorage

/**
 * Clear the stored timeshift data for a single channel.
 *
 * Best-effort — failures are ignored.
 */
internal suspend fun stopTimeshiftChannel(appCtx: Context?, idToDelete: String) {
    // A null appCtx throws inside runCatching, so the call does nothing.
    runCatching { TimeshiftStorage.clearChannel(appCtx!!, idToDelete) }
}
