/*
 * Lets the user bind six remote keys to one of a fixed set of action keys, which are read and
 * written through AppPreferences. onCreate fills a RecyclerView with one row per button, and each
 * row reads its stored action key whenever it is bound. Tapping a row opens a single-choice dialog
 * that saves the new key and redraws that row. Auto-detect scans input devices through
 * RemoteDetectionHelper and keeps those with a profile key. It then offers a preset, shows a
 * chooser or shows a dialog listing what it found. prefs and adapter are set in onCreate, and
 * every dialog callback depends on them.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.databinding.ActivityRemoteButtonSettingsBinding

/**
 * Remote button settings screen — two options for configuring your remote:
 *
 *  1. Auto-detect — scans connected input devices, then offers to apply
 *     a known preset for the detected remote profile.
 *  2. Key Learn Mode — opens a screen where each button can be pressed and assigned.
 *
 * The RecyclerView list shows the assigned action for each watched button,
 * and the user can tap a row to override any single key.
 */
class RemoteButtonSettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRemoteButtonSettingsBinding
    private lateinit var prefs: AppPreferences
    /**
     * Shared by the row picker and the preset dialog so that each can redraw rows after writing to
     * prefs.
     */
    private lateinit var adapter: ButtonRowAdapter

    companion object {
        /**
         * pillColor is a hex string passed to Color.parseColor. When it is null, the row hides its
         * colour pill.
         */
        data class ButtonDef(
            val keyCode: Int,
            val displayName: String,
            val pillColor: String? = null
        )

        /**
         * key is the value stored in prefs, and label is the text that rows and dialogs show.
         */
        data class ActionDef(val key: String, val label: String, val hint: String)

        /**
         * List order sets row order, and the picker uses BUTTONS.indexOf to find the row to
         * redraw.
         */
        val BUTTONS = listOf(
            ButtonDef(KeyEvent.KEYCODE_BOOKMARK,         "Bookmark Button"),
            ButtonDef(KeyEvent.KEYCODE_PROG_RED,         "Red Button",    "#E53935"),
            ButtonDef(KeyEvent.KEYCODE_PROG_GREEN,       "Green Button",  "#43A047"),
            ButtonDef(KeyEvent.KEYCODE_PROG_YELLOW,      "Yellow Button", "#FFD700"),
            ButtonDef(KeyEvent.KEYCODE_PROG_BLUE,        "Blue Button",   "#1E88E5"),
            ButtonDef(KeyEvent.KEYCODE_INFO,             "Info Button")
        )

        /**
         * List order sets the order of the picker dialog, and the dialog's selected index maps
         * straight back to an entry here.
         */
        val ACTIONS = listOf(
            ActionDef("none",             "None",            "Do nothing"),
            ActionDef("multiview",        "Multiview",       "Open 4-up channel view (Live TV)"),
            ActionDef("govee_toggle",     "Govee Lights",    "Toggle Govee lights on / off"),
            ActionDef("favorites_toggle", "Favorites Toggle","Add / remove current channel from favorites"),
            ActionDef("aspect_ratio",     "Aspect Ratio",    "Cycle Fit → Stretch → Zoom"),
            ActionDef("track_picker",     "Audio & Subtitles","Open audio / subtitle track selector"),
            ActionDef("dvr_record",       "DVR Record",      "Start / stop recording (Live TV)"),
            ActionDef("zap_info",         "Channel Info",    "Show channel & program info bar (Live TV)"),
            ActionDef("tv_guide",         "TV Guide",        "Open the EPG time-grid guide (Live TV)"),
        )

        fun launch(context: Context) {
            context.startActivity(Intent(context, RemoteButtonSettingsActivity::class.java))
        }

        /**
         * Any key not in ACTIONS falls back to "None". For example, "tv_guide" gives "TV Guide",
         * while an unlisted stored key also shows "None".
         */
        fun actionLabel(key: String): String =
            ACTIONS.find { it.key == key }?.label ?: "None"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRemoteButtonSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = AppPreferences.get(this)

        adapter = ButtonRowAdapter(BUTTONS, prefs) { btn -> showActionPicker(btn) }
        binding.remoteButtonList.layoutManager = LinearLayoutManager(this)
        binding.remoteButtonList.adapter = adapter
        // The list length is fixed because BUTTONS is a constant list.
        binding.remoteButtonList.setHasFixedSize(true)

        binding.btnDetectRemote.setOnClickListener { detectRemote() }
        binding.btnKeyLearn.setOnClickListener { KeyLearnActivity.launch(this) }

        // Only a D-pad-down press moves focus into the list. Returning false lets every other key,
        // and the up event, take their normal path.
        binding.btnDetectRemote.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                binding.remoteButtonList.requestFocus(); true
            } else false
        }
        binding.btnKeyLearn.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                binding.remoteButtonList.requestFocus(); true
            } else false
        }
    }

    // ── Auto-detect ────────────────────────────────────────────────────────────

    private fun detectRemote() {
        // An empty result means no input device was found at all.
        val found = RemoteDetectionHelper.scan(this)

        if (found.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("No Remote Detected")
                .setMessage(
                    "Could not find a compatible input device.\n\n" +
                    "Try using Key Learn Mode instead — press 🎮 Key Learn Mode " +
                    "and press each button on your remote to assign actions manually."
                )
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // A non-null profileKey marks a device that matches a known remote profile.
        val knownDevices = found.filter { it.profileKey != null }

        // If exactly one known remote found, offer to apply its preset
        if (knownDevices.size == 1) {
            // With exactly one known device, its preset is offered at once, even if unknown
            // devices were also found.
            offerApplyPreset(knownDevices.first())
            return
        }

        // No known devices — list what was found
        if (knownDevices.isEmpty()) {
            val names = found.map { it.name }.toTypedArray<CharSequence>()
            AlertDialog.Builder(this)
                .setTitle("Devices Found — No Preset Available")
                .setMessage(
                    "These input devices were found but none match a known remote profile:\n\n" +
                    names.joinToString("\n") { "• $it" } +
                    "\n\nUse 🎮 Key Learn Mode to assign actions manually."
                )
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // Multiple known devices — show a chooser
        val deviceNames = knownDevices.map { it.displayName }.toTypedArray<CharSequence>()
        // deviceNames is built from knownDevices in the same order, so the tapped index selects
        // the matching device.
        AlertDialog.Builder(this)
            .setTitle("Select Your Remote")
            .setItems(deviceNames) { _, which -> offerApplyPreset(knownDevices[which]) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun offerApplyPreset(remote: RemoteDetectionHelper.DetectedRemote) {
        // profileKey is non-null here because both callers pass only entries taken from
        // knownDevices.
        val preset = RemoteDetectionHelper.getPresetForProfile(remote.profileKey!!)
        if (preset.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("No Preset for ${remote.displayName}")
                .setMessage(
                    "This remote was detected but has no default button map. " +
                    "Use Key Learn Mode to configure it manually."
                )
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // Each line shows the Android key name and the action label. For example, KEYCODE_PROG_RED
        // mapped to "multiview" gives "  KEYCODE_PROG_RED → Multiview".
        val summary = preset.entries.joinToString("\n") { (code, action) ->
            "  ${KeyEvent.keyCodeToString(code)} → ${actionLabel(action)}"
        }

        AlertDialog.Builder(this)
            .setTitle("Apply ${remote.displayName} Preset?")
            .setMessage("The following assignments will be applied:\n\n$summary")
            .setPositiveButton("Apply") { _, _ ->
                preset.forEach { (code, action) ->
                    prefs.setRemoteButtonAction(code, action)
                }
                // The whole list is redrawn because a preset may change any row. Key codes that
                // are not in BUTTONS are still stored, but no row shows them.
                adapter.notifyDataSetChanged()
                Toast.makeText(this, "Preset applied for ${remote.displayName}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Manual action picker ───────────────────────────────────────────────────

    private fun showActionPicker(btn: ButtonDef) {
        val labels = ACTIONS.map { it.label }.toTypedArray<CharSequence>()
        val current = prefs.getRemoteButtonAction(btn.keyCode)
        // indexOfFirst returns -1 when the stored key is not in ACTIONS. Coercing it to 0
        // preselects "None".
        val checked = ACTIONS.indexOfFirst { it.key == current }.coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle("${btn.displayName}: Choose Action")
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                prefs.setRemoteButtonAction(btn.keyCode, ACTIONS[which].key)
                // indexOf relies on data-class equality. Since btn came from BUTTONS, it finds the
                // row that was tapped.
                adapter.notifyItemChanged(BUTTONS.indexOf(btn))
                // Choosing an item saves it and closes the dialog, so no confirm button is needed.
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Adapter ────────────────────────────────────────────────────────────────

    private class ButtonRowAdapter(
        private val buttons: List<ButtonDef>,
        private val prefs: AppPreferences,
        private val onEdit: (ButtonDef) -> Unit
    ) : RecyclerView.Adapter<ButtonRowAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_remote_button_row, parent, false)
            )

        override fun onBindViewHolder(holder: VH, position: Int) {
            val btn = buttons[position]
            // prefs is read on every bind, so a notify call shows the latest stored action.
            holder.bind(btn, prefs.getRemoteButtonAction(btn.keyCode), onEdit)
        }

        override fun getItemCount() = buttons.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val btnName: TextView = v.findViewById(R.id.btnName)
            private val btnAction: TextView = v.findViewById(R.id.btnAction)
            private val btnColorPill: View = v.findViewById(R.id.btnColorPill)

            fun bind(btn: ButtonDef, currentAction: String, onEdit: (ButtonDef) -> Unit) {
                btnName.text = btn.displayName
                btnAction.text = actionLabel(currentAction)
                if (btn.pillColor != null) {
                    btnColorPill.visibility = View.VISIBLE
                    // runCatching absorbs the exception parseColor throws for a malformed colour
                    // string, which leaves the pill's background unchanged. A GradientDrawable
                    // gets its fill colour set, and any background then gets a tint as well.
                    runCatching {
                        val gd = btnColorPill.background
                        if (gd is GradientDrawable) gd.setColor(Color.parseColor(btn.pillColor))
                        btnColorPill.background?.setTint(Color.parseColor(btn.pillColor))
                    }
                } else {
                    btnColorPill.visibility = View.GONE
                }
                // Listeners are reset on every bind, so a recycled holder always edits the button
                // it is now showing.
                itemView.setOnClickListener { onEdit(btn) }
                // D-pad centre and Enter open the editor just as a click does. All other keys
                // return false so focus can still move normally.
                itemView.setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    ) { onEdit(btn); true } else false
                }
            }
        }
    }
}
