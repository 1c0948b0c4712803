/*
 * Counts down five seconds in one-second ticks on the dialog's text line, then dismisses the
 * dialog and tunes to the offered channel unless the activity is finishing.
 */
package com.obrivio.tv.ui.tvbox

import android.os.CountDownTimer
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.data.cleanChannelName

internal class OfferReminderTimer(
    private val countLine: android.widget.TextView,
    private val name: String,
    private val activity: TvBoxHomeActivity,
    private val ch: XtreamChannel,
    private val idx: Int,
    private val dlg: android.app.Dialog,
) : CountDownTimer(5_000L, 1_000L) {

    override fun onTick(untilFinishedMs: Long) {
        // Adding one makes the floored remainder read like a ceiling, so 4,999 ms shows 5s and 980
        // ms shows 1s.
        val secs = (untilFinishedMs / 1_000L).toInt().plus(1).coerceIn(1, 5)
        runCatching { countLine.text = "Switching to ${cleanChannelName(name)} in ${secs}s…" }
    }

    override fun onFinish() {
        runCatching { dlg.dismiss() }
        if (!activity.isFinishing) {
            activity.tuneToChannel(ch, idx)
        }
    }
}
