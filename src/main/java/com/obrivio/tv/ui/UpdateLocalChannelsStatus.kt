/*
 * Re-runs local station detection and writes the detected label, or a failure message, into the
 * status view.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.widget.TextView
import android.widget.Toast

import com.obrivio.tv.data.LocalStationsManager

internal suspend fun updateLocalChannelsStatus(context: Context, statusText: TextView, fragment: SettingsFragment) {
    val ok = LocalStationsManager.autoDetect(context, true)
    val label = if (ok) LocalStationsManager.getDetectedLabel(context)
                else "Detection failed — check network and try again"
    statusText.text = label
    // The summary refreshes after both success and failure, but the toast below appears only on
    // success.
    fragment.refreshLocalChannelsSummary()
    if (ok) Toast.makeText(context, "Location updated — Local folder will refresh", Toast.LENGTH_SHORT).show()
}
