package com.obrivio.tv.ui

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * Slider listener for the home layout tuning editor: refreshes the label,
 * reports the scaled value, highlights the target and re-applies the layout.
 */
class HomeActivitySliderListener(
    private val onChanged: (Float) -> Unit,
    private val activity: HomeActivity,
    private val target: View,
    private val label: TextView,
    private val title: String,
    private val sb: SeekBar
) : SeekBar.OnSeekBarChangeListener {
    /**
     * fromUser is ignored, so progress set in code also updates the label and reapplies the
     * layout.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        makeSliderRefreshLabel(label, title, sb)
        // The scale is read from sb, not from the callback's seekBar argument.
        onChanged(makeSliderScale(sb))
        activity.showPreviewHighlight(target)
        activity.applyHomeLayoutTuning()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) { /* no-op */ }
    override fun onStopTrackingTouch(seekBar: SeekBar?) { /* no-op */ }
}
