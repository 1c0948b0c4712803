/*
 * Shows a modal dialog listing the watchdog's buffered events, newest first, as selectable
 * monospace text inside a fixed-height scroll area.
 */
package com.obrivio.tv.ui

import android.app.Activity
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obrivio.tv.R

/**
 * Renders [WatchdogTelemetry] buffer as a scrollable AlertDialog.
 * Pure read-only display; "Clear" button wipes the buffer.
 */
object WatchdogTelemetryViewer {

    fun show(activity: Activity) {
        val density = activity.resources.displayMetrics.density
        // Converts dp to whole pixels by truncation; at density 1.5, dp(12) gives 18 and dp(20)
        // gives 30.
        fun dp(value: Int) = (value * density).toInt()

        // The snapshot is taken once, so events recorded while the dialog is open do not appear in
        // it.
        val events = WatchdogTelemetry.snapshotNewestFirst()
        val fmt = WatchdogTelemetry.defaultDateFormat()

        val body = TextView(activity).apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 13f
            setPadding(dp(20), dp(12), dp(20), dp(12))
            setLineSpacing(0f, 1.25f)
            setTextIsSelectable(true)
            typeface = Typeface.MONOSPACE
            text = if (events.isEmpty()) {
                "No recent stalls. The watchdog hasn't had to do anything " +
                "since the last buffer clear or app start. That's good news."
            } else {
                events.joinToString("\n") { WatchdogTelemetry.formatLine(it, fmt) }
            }
        }

        val scroll = ScrollView(activity).apply {
            // The height is fixed at 360 dp, so long logs scroll inside the dialog instead of
            // stretching it.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(360))
            addView(body)
            isVerticalFadingEdgeEnabled = true
        }

        // Both buttons close the dialog. Clear also empties the shared buffer, so the next call to
        // show gets the empty-state message.
        AlertDialog.Builder(activity, R.style.HudsonAlertDialog)
            .setTitle("Recent Playback Stalls")
            .setView(scroll)
            .setPositiveButton("Close", null)
            .setNeutralButton("Clear") { _, _ -> WatchdogTelemetry.clear() }
            .setCancelable(true)
            .create()
            .show()
    }
}
