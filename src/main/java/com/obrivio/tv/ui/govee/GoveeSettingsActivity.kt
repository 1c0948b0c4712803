/*
 * Shows and edits the Govee lighting settings on a remote-driven screen: the enable switch, API
 * key, space name, playback behaviours, the chosen lights and test commands. Every value is read
 * from and written to the GoveePrefs owned by the GoveeController. Network calls (fetching
 * devices, test commands) run on the IO dispatcher inside lifecycleScope, and setBusy locks the
 * controls until each call returns. Much of the code routes D-pad focus between the fixed-height
 * device list and the rows above and below it.
 */
package com.obrivio.tv.ui.govee

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.databinding.ActivityGoveeSettingsBinding
import com.obrivio.tv.govee.GoveeController
import com.obrivio.tv.govee.GoveeDevice
import com.obrivio.tv.govee.GoveePrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GoveeSettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGoveeSettingsBinding
    private lateinit var controller: GoveeController
    private lateinit var prefs: GoveePrefs
    private lateinit var adapter: GoveeDeviceAdapter

    /**
     * Devices from the most recent successful fetch, kept only in memory; it starts empty, so the
     * list is empty until Fetch is pressed.
     */
    private var lastFetched: List<GoveeDevice> = emptyList()

    /**
     * Kept so dispatchKeyEvent can call the list's edge handler itself, because key events go to
     * the focused row and not to the list.
     */
    private var devicesListKeyListener: View.OnKeyListener? = null

    /**
     * Turns off scrolling in both directions, so the list never moves and the rows the focus code
     * looks up by child index stay where they are.
     */
    private class NoScrollLinearLayoutManager(context: AppCompatActivity) : LinearLayoutManager(context) {
        override fun canScrollVertically(): Boolean = false
        override fun canScrollHorizontally(): Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGoveeSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The prefs come from the controller, so settings saved here are the same object the
        // controller reads when it sends commands.
        controller = GoveeController(this)
        prefs = controller.prefs

        // Built-in fallback key, applied only when none is saved
        if (prefs.apiKey.isBlank()) {
            val key = ""
            if (key.isNotBlank()) {
                prefs.apiKey = key
            }
        }

        // Called when a row is checked or unchecked. A device is matched on its MAC and model
        // together, a second check of the same device adds nothing, and the whole list is written
        // back each time.
        adapter = GoveeDeviceAdapter(
            onToggle = { device, isSelected ->
                val current = prefs.getSelectedDevices().toMutableList()
                val idx = current.indexOfFirst { it.deviceMac == device.device && it.model == device.model }
                if (isSelected) {
                    if (idx < 0) {
                        current.add(GoveePrefs.SelectedDevice(device.device, device.model, device.deviceName))
                    }
                } else {
                    if (idx >= 0) current.removeAt(idx)
                }
                prefs.setSelectedDevices(current)
                refreshSelectedCount()
            },
        )

        // The list itself cannot take focus, so D-pad focus lands on its rows.
        binding.devicesList.layoutManager = NoScrollLinearLayoutManager(this)
        binding.devicesList.adapter = adapter
        binding.devicesList.setHasFixedSize(true)
        binding.devicesList.itemAnimator = null
        binding.devicesList.isNestedScrollingEnabled = false
        ViewCompat.setNestedScrollingEnabled(binding.devicesList, false)
        binding.devicesList.overScrollMode = View.OVER_SCROLL_NEVER
        binding.devicesList.isFocusable = false
        binding.devicesList.isFocusableInTouchMode = false

        // Switches are set from prefs before wireActions adds their listeners, so loading the
        // saved state shows no toast and writes nothing.
        bindFromPrefs()
        wireActions()
        wireToggleRows()
        wireFocusRails()
        adapter.submit(lastFetched, prefs.getSelectedDevices())
        refreshSelectedCount()

        binding.rowEnable.requestFocus()
    }

    /**
     * The picker activity can change the selection, so the list and count are refreshed from prefs
     * each time this screen comes back.
     */
    override fun onResume() {
        super.onResume()
        adapter.submit(lastFetched, prefs.getSelectedDevices())
        refreshSelectedCount()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys go to the focused row, not the list, so the list's edge handling runs from here.
        if (devicesListKeyListener?.onKey(binding.devicesList, event.keyCode, event) == true) {
            return true
        }
        // Only keys that the list handler did not consume reach normal dispatch.
        return super.dispatchKeyEvent(event)
    }

    private fun bindFromPrefs() {
        binding.enabledSwitch.isChecked = prefs.enabled
        binding.apiKeyInput.setText(prefs.apiKey)
        // A blank saved space shows as "Main Space", the same default the save button uses.
        binding.spaceNameInput.setText(prefs.spaceName.ifBlank { "Main Space" })
        binding.offOnPlaybackSwitch.isChecked = prefs.turnOffOnPlayback
        binding.dimOnPlaybackSwitch.isChecked = prefs.dimOnPlayback
        binding.dimPercentInput.setText(prefs.dimPercent.toString())
        binding.brightenOnPauseSwitch.isChecked = prefs.brightenOnPause
        binding.pausePercentInput.setText(prefs.pausePercent.toString())
        binding.signalBufferingSwitch.isChecked = prefs.signalOnBuffering
        // Also makes sure every control starts enabled and the spinner is hidden.
        setBusy(false)
    }

    private fun wireActions() {
        // The enable switch saves right away, unlike the behaviour switches, which are saved only
        // by saveBehaviorsBtn.
        binding.enabledSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.enabled = checked
            toast(if (checked) "Govee enabled" else "Govee disabled")
        }

        binding.saveKeyBtn.setOnClickListener {
            // The text is trimmed, and an empty field saves an empty key, which clears it.
            val key = binding.apiKeyInput.text?.toString()?.trim().orEmpty()
            prefs.apiKey = key
            toast(if (key.isBlank()) "API key cleared" else "API key saved")
        }

        binding.saveSpaceBtn.setOnClickListener {
            val space = binding.spaceNameInput.text?.toString()?.trim().orEmpty()
            prefs.spaceName = space.ifBlank { "Main Space" }
            toast("Space saved: ${prefs.spaceName}")
        }

        binding.fetchDevicesBtn.setOnClickListener { fetchDevices() }
        binding.chooseDevicesBtn.setOnClickListener {
            // A typed key that was never saved is saved here before the check, so the picker can
            // open without pressing Save first.
            if (prefs.apiKey.trim().isBlank()) {
                val typedKey = binding.apiKeyInput.text?.toString()?.trim().orEmpty()
                if (typedKey.isNotBlank()) {
                    prefs.apiKey = typedKey
                }
            }
            if (prefs.apiKey.trim().isBlank()) {
                toast("Enter and save your Govee API key first")
                return@setOnClickListener
            }
            startActivity(Intent(this, GoveeDevicePickerActivity::class.java))
        }

        // Each test goes through runTest, which checks the enable flag, the key and the selection
        // first. 15 is sent as the brightness level, and 2700 and 6500 as colour temperatures.
        binding.testOnBtn.setOnClickListener { runTest { controller.turn(true) } }
        binding.testOffBtn.setOnClickListener { runTest { controller.turn(false) } }
        binding.testDimBtn.setOnClickListener { runTest { controller.setBrightness(15) } }
        binding.testWarmBtn.setOnClickListener { runTest { controller.setColorTemp(2700) } }
        binding.testCoolBtn.setOnClickListener { runTest { controller.setColorTemp(6500) } }

        binding.saveBehaviorsBtn.setOnClickListener {
            prefs.turnOffOnPlayback = binding.offOnPlaybackSwitch.isChecked
            prefs.dimOnPlayback = binding.dimOnPlaybackSwitch.isChecked
            prefs.brightenOnPause = binding.brightenOnPauseSwitch.isChecked
            prefs.signalOnBuffering = binding.signalBufferingSwitch.isChecked

            val dimVal = binding.dimPercentInput.text?.toString()?.trim()?.toIntOrNull()
            val pauseVal = binding.pausePercentInput.text?.toString()?.trim()?.toIntOrNull()

            // Values outside the range are clamped: "250" saves 100 and "0" saves 1. Text that is
            // not a number, such as "abc" or an empty field, leaves the stored value as it was.
            if (dimVal != null) prefs.dimPercent = dimVal.coerceIn(1, 100)
            if (pauseVal != null) prefs.pausePercent = pauseVal.coerceIn(1, 100)

            toast("Behavior settings saved")
        }

        // The root takes focus so that BACK can finish the activity from here.
        binding.root.isFocusableInTouchMode = true
        binding.root.requestFocus()
        binding.root.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                finish()
                true
            } else {
                false
            }
        }
    }

    /**
     * Both a click and D-pad centre/Enter run the same action. Flipping a switch runs that
     * switch's own listener, so the enable row saves at once, while the behaviour rows only change
     * what is shown.
     */
    private fun wireRow(row: View, action: () -> Unit) {
        row.setOnClickListener { action() }
        row.setOnKeyListener { _, keyCode, event ->
            when {
                event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) -> {
                    action()
                    true
                }
                else -> false
            }
        }
    }

    private fun wireToggleRows() {
        wireRow(binding.rowEnable) { binding.enabledSwitch.isChecked = !binding.enabledSwitch.isChecked }
        wireRow(binding.rowOffOnPlayback) { binding.offOnPlaybackSwitch.isChecked = !binding.offOnPlaybackSwitch.isChecked }
        wireRow(binding.rowDimOnPlayback) { binding.dimOnPlaybackSwitch.isChecked = !binding.dimOnPlaybackSwitch.isChecked }
        wireRow(binding.rowBrightenOnPause) { binding.brightenOnPauseSwitch.isChecked = !binding.brightenOnPauseSwitch.isChecked }
        wireRow(binding.rowSignalBuffering) { binding.signalBufferingSwitch.isChecked = !binding.signalBufferingSwitch.isChecked }
    }

    private fun wireFocusRails() {
        // With three devices, Up on index 0 goes to the Fetch button, Down on index 2 goes to the
        // off-on-playback row, and any other key or position returns false so normal focus search
        // runs.
        binding.devicesList.setOnKeyListener(View.OnKeyListener setOnKeyListener@{ _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                return@setOnKeyListener false
            }

            // The focused view is usually a row inside the list. Its ViewHolder gives the adapter
            // position, and a view outside the list returns false.
            val focused = currentFocus ?: return@setOnKeyListener false
            val holder = binding.devicesList.findContainingViewHolder(focused) ?: return@setOnKeyListener false
            val absoluteIndex = holder.bindingAdapterPosition
            if (absoluteIndex == RecyclerView.NO_POSITION) return@setOnKeyListener false

            val count = adapter.itemCount.coerceAtLeast(0)
            if (count <= 0) return@setOnKeyListener false

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && absoluteIndex == 0) {
                binding.fetchDevicesBtn.requestFocus()
                return@setOnKeyListener true
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && absoluteIndex == count - 1) {
                binding.rowOffOnPlayback.requestFocus()
                return@setOnKeyListener true
            }
            false
        }.also { devicesListKeyListener = it })

        // This replaces the key listener that wireRow gave the same row, so wireFocusRails must
        // run after wireToggleRows, or the Up rail would be lost.
        binding.rowOffOnPlayback.setOnKeyListener { v, keyCode, event ->
            when {
                event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                    if (adapter.itemCount > 0) {
                        // Focus is requested in a post so that it happens after the current key
                        // event finishes. The last row is found by child index, which matches its
                        // adapter position only while every row is laid out.
                        binding.devicesList.post {
                            val last = binding.devicesList.getChildAt(adapter.itemCount - 1)
                            last?.requestFocus()
                        }
                        true
                    } else {
                        false
                    }
                }
                event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) -> {
                    // performClick runs the click listener that wireRow set, so centre/Enter still
                    // toggles the switch.
                    v.performClick()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * The count comes from the saved selection, not the fetched list, so it includes lights that
     * are not shown.
     */
    private fun refreshSelectedCount() {
        val selected = prefs.getSelectedDevices()
        binding.selectedCount.text = "Selected lights: ${selected.size}"
    }

    /**
     * The key is taken from the input field and saved before the request, even if Save was never
     * pressed.
     */
    private fun fetchDevices() {
        val key = binding.apiKeyInput.text?.toString()?.trim().orEmpty()
        if (key.isBlank()) {
            toast("Enter your Govee API key first")
            return
        }
        prefs.apiKey = key
        setBusy(true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { controller.fetchDevices() }
            // The controls are unlocked before the result is checked, so they come back on both
            // success and failure.
            setBusy(false)

            result.onSuccess { devices ->
                lastFetched = devices
                adapter.submit(devices, prefs.getSelectedDevices())
                toast("Found ${devices.size} devices")
                refreshSelectedCount()
                // Posted so the new rows are laid out first. Focus goes to the first row, or back
                // to Fetch when no devices came back.
                binding.devicesList.post {
                    if (binding.devicesList.childCount > 0) {
                        binding.devicesList.getChildAt(0)?.requestFocus()
                    } else {
                        binding.fetchDevicesBtn.requestFocus()
                    }
                }
            }.onFailure { t ->
                toast("Fetch failed: ${t.message ?: "unknown"}")
            }
        }
    }

    /**
     * The three checks run in order and stop at the first one that fails. The block runs on the IO
     * dispatcher and returns a Result, which is shown as a toast.
     */
    private fun runTest(block: () -> Result<Unit>) {
        if (!prefs.enabled) { toast("Enable Govee first"); return }
        if (prefs.apiKey.trim().isBlank()) { toast("Save your API key first"); return }
        if (prefs.getSelectedDevices().isEmpty()) { toast("Select at least one light"); return }

        setBusy(true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { block() }
            setBusy(false)
            result.onSuccess { toast("Sent") }
            result.onFailure { toast("Failed: ${it.message ?: "unknown"}") }
        }
    }

    /**
     * Disables every button and toggle row while a request runs, so only one fetch or test is sent
     * at a time. The device rows are left enabled.
     */
    private fun setBusy(busy: Boolean) {
        binding.progress.visibility = if (busy) View.VISIBLE else View.GONE
        binding.fetchDevicesBtn.isEnabled = !busy
        binding.chooseDevicesBtn.isEnabled = !busy
        binding.saveKeyBtn.isEnabled = !busy
        binding.saveSpaceBtn.isEnabled = !busy
        binding.testOnBtn.isEnabled = !busy
        binding.testOffBtn.isEnabled = !busy
        binding.testDimBtn.isEnabled = !busy
        binding.testWarmBtn.isEnabled = !busy
        binding.testCoolBtn.isEnabled = !busy
        binding.saveBehaviorsBtn.isEnabled = !busy

        binding.rowEnable.isEnabled = !busy
        binding.rowOffOnPlayback.isEnabled = !busy
        binding.rowDimOnPlayback.isEnabled = !busy
        binding.rowBrightenOnPause.isEnabled = !busy
        binding.rowSignalBuffering.isEnabled = !busy
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
