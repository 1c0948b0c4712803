/*
 * Lists every plugin definition from PluginRegistry with controls to turn each one on or off and
 * to open its configuration, under a top toggle for the registry's master-disabled flag. Every
 * change and each resume calls renderAll, which redraws the master label and rebuilds all rows
 * from scratch, so no row is ever patched in place. This screen reads each plugin's state from the
 * default SharedPreferences but writes changes through PluginRegistry. attachDpadOk adds remote
 * support by turning a released center or Enter key into a click.
 */
package com.obrivio.tv.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.obrivio.tv.R
import com.obrivio.tv.data.PluginRegistry

/**
 * Settings → Plugins. Renders one row per [PluginRegistry.Definition] with:
 *  • Enabled/Disabled toggle
 *  • "Configure…" button when the plugin exposes a configure intent
 *
 * The master "Disable all plugins" toggle at the top of the screen flips
 * the global override on/off; while it is on, the rows are shown muted.
 */
class PluginsActivity : AppCompatActivity() {

    private lateinit var masterToggle: TextView
    private lateinit var rowContainer: LinearLayout
    private lateinit var btnDone: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plugins)
        rowContainer = findViewById(R.id.pluginsRowContainer)
        masterToggle = findViewById(R.id.pluginsMasterToggle)
        btnDone = findViewById(R.id.pluginsBtnDone)

        // Reads the stored flag, writes its opposite, then redraws so the labels and row dimming
        // follow the new value.
        masterToggle.setOnClickListener {
            val cur = PluginRegistry.isMasterDisabled(this)
            PluginRegistry.setMasterDisabled(this, !cur)
            renderAll()
        }
        btnDone.setOnClickListener { finish() }
        attachDpadOk(masterToggle, btnDone)
        renderAll()
    }

    override fun onResume() {
        super.onResume()
        renderAll()
    }

    // ── Render ───────────────────────────────────────────────────────────

    private fun renderAll() {
        renderMasterToggle()
        renderRows()
    }

    private fun renderMasterToggle() {
        val on = PluginRegistry.isMasterDisabled(this)
        // A check mark means all plugins are disabled; the label text stays the same, and only the
        // mark and the opacity change.
        masterToggle.text = if (on) "✓  Disable all plugins" else "✗  Disable all plugins"
        masterToggle.alpha = if (on) 1f else 0.85f
    }

    private fun renderRows() {
        // Old rows are removed before new ones are inflated, so repeated renders don't stack
        // duplicates.
        rowContainer.removeAllViews()
        val masterOff = PluginRegistry.isMasterDisabled(this)
        val inflater = LayoutInflater.from(this)
        for (def in PluginRegistry.all) {
            // Inflated against the container with attachToRoot false so its layout params apply;
            // addView attaches it after binding.
            val row = inflater.inflate(R.layout.item_plugin_row, rowContainer, false)
            bindRow(row, def, masterOff)
            rowContainer.addView(row)
        }
    }

    private fun bindRow(row: View, def: PluginRegistry.Definition, masterOff: Boolean) {
        val name = row.findViewById<TextView>(R.id.pluginName)
        val summary = row.findViewById<TextView>(R.id.pluginSummary)
        val toggle = row.findViewById<TextView>(R.id.pluginToggle)
        val configure = row.findViewById<TextView>(R.id.pluginConfigure)

        name.text = "${def.emoji}  ${def.displayName}"

        // An unsupported plugin gets a faded, inert row: its toggle can't be clicked or focused,
        // it gets no key listener or configure button, and the method returns before reading any
        // saved state.
        if (!def.supportedOn(this)) {
            summary.text = "Not available on this device.\n${def.summary}"
            toggle.text = "✗ Unavailable"
            toggle.isClickable = false
            toggle.isFocusable = false
            row.alpha = 0.45f
            configure.visibility = View.GONE
            return
        }

        summary.text = def.summary
        // Falls back to the definition's default when nothing is stored under its key.
        val enabled = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .getBoolean(def.id.prefsKey, def.defaultEnabled)

        toggle.text = if (enabled) "✓ Enabled" else "✗ Disabled"
        toggle.isClickable = true
        toggle.isFocusable = true
        // When the master switch is on we still let the per-row toggle
        // remember the user's choice, but show the row as muted.
        row.alpha = if (masterOff) 0.5f else 1f

        // enabled is the value read during this render; since renderAll rebuilds the row after
        // each click, the next press toggles from the updated state.
        toggle.setOnClickListener {
            PluginRegistry.setEnabled(this, def.id, !enabled)
            renderAll()
        }
        attachDpadOk(toggle)

        if (def.configureIntentFactory == null) {
            configure.visibility = View.GONE
        } else {
            configure.visibility = View.VISIBLE
            configure.setOnClickListener {
                // Any failure while building the intent or starting the activity is caught and
                // dropped, so a tap that can't launch anything does nothing.
                runCatching {
                    startActivity(def.configureIntentFactory.invoke(this))
                }
            }
            attachDpadOk(configure)
        }
    }

    /**
     * Makes DPAD center / Enter on key-up trigger a click on each target view.
     */
    private fun attachDpadOk(vararg targets: View) {
        for (v in targets) {
            // Returning true consumes the key release; other keys and key presses fall through.
            v.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    v.performClick()
                    true
                } else false
            }
        }
    }
}
