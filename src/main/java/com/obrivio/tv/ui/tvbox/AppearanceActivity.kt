/*
 * Builds the appearance screen as a SettingsList of rows: one row per accent preset, marked with a
 * filled or empty dot, plus a seasonal guide toggle. Picking a preset stores it and relabels every
 * preset row.
 */
package com.obrivio.tv.ui.tvbox

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obrivio.tv.data.ThemeManager

/**
 * Appearance (settings hub): the accent colour presets and the seasonal guide colours, kept by
 * ThemeManager and applied at once.
 */
class AppearanceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = SettingsList(this, "Appearance")
        // Declared before the preset rows so their click handlers can call it. It is assigned
        // straight after, before any click can happen.
        lateinit var relabel: () -> Unit
        val presetRows = ThemeManager.Accent.values().associateWith { accent ->
            list.row(accent.label) { ThemeManager.setPreset(this, accent); relabel() }.apply { setTextColor(accent.color) }
        }
        relabel = {
            presetRows.forEach { (accent, v) ->
                v.text = (if (ThemeManager.selectedPreset(this) == accent) "● " else "○ ") + accent.label
            }
        }
        relabel()
        // The toggle flips the stored flag, then redraws its own label from the new value.
        list.row(seasonalLabel()) { v ->
            ThemeManager.setGuideSeasonal(this, !ThemeManager.guideSeasonalEnabled(this))
            v.text = seasonalLabel()
        }
        // Focus starts on the first preset row. first() throws if Accent has no values.
        presetRows.values.first().requestFocus()
    }

    private fun seasonalLabel() =
        "Seasonal guide colours: " + if (ThemeManager.guideSeasonalEnabled(this)) "On" else "Off"
}
