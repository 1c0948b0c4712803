/*
 * Relays SeekBar moves: each progress change refreshes the label and passes the bar's scaled value
 * to the callback.
 */
package com.obrivio.tv.ui

import android.widget.SeekBar
import android.widget.TextView

private class VodSliderChangeListener(
    private val onChange: (Float) -> Unit,
    private val label: TextView,
    private val title: String,
    private val sb: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Runs for both user and programmatic changes, since fromUser is ignored.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        makeSliderRefreshLabel(label, title, sb)
        onChange(makeSliderScale(sb))
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
