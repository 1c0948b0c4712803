/*
 * On every progress change, from the user or from code, refreshes the label first and then passes
 * scale() to onChange. The raw progress value is ignored, and touch start and stop do nothing.
 */
package com.obrivio.tv.ui

import android.widget.SeekBar

internal class LiveSliderChangeListener(
    private val onChange: (Float) -> Unit,
    private val relabel: () -> Unit,
    private val scale: () -> Float,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        relabel()
        onChange(scale())
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
