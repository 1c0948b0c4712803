/*
 * Lets the user pick which Govee lights to use, saving each choice to GoveePrefs as soon as a row
 * is toggled. onCreate wires the adapter's toggle callback to read the stored selection, add or
 * remove that device and write it back. onResume fetches the device list off the main thread on
 * every resume and hands it to the adapter together with the stored selection. Without an API key,
 * or when the fetch fails, the screen shows a toast and closes. Done and Back only finish, since
 * every choice is already saved.
 */
package com.obrivio.tv.ui.govee

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.obrivio.tv.databinding.ActivityGoveeDevicePickerBinding
import com.obrivio.tv.govee.GoveeController
import com.obrivio.tv.govee.GoveeDevice
import com.obrivio.tv.govee.GoveePrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GoveeDevicePickerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGoveeDevicePickerBinding
    private lateinit var controller: GoveeController
    private lateinit var prefs: GoveePrefs
    private lateinit var adapter: GoveeDeviceAdapter

    private var fetched: List<GoveeDevice> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGoveeDevicePickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        controller = GoveeController(this)
        prefs = controller.prefs

        adapter = GoveeDeviceAdapter { device, isSelected ->
            val current = prefs.getSelectedDevices().toMutableList()
            // A device matches only on both MAC and model, and idx is -1 when it is not stored
            // yet.
            val idx = current.indexOfFirst { it.deviceMac == device.device && it.model == device.model }

            if (isSelected) {
                // Skipping the add when the device is found keeps it from being stored twice.
                // Unchecking a device that is not stored changes nothing.
                if (idx < 0) {
                    current.add(GoveePrefs.SelectedDevice(device.device, device.model, device.deviceName))
                }
            } else if (idx >= 0) {
                current.removeAt(idx)
            }

            prefs.setSelectedDevices(current)
            refreshSelectedCount()
        }

        binding.devicesList.layoutManager = LinearLayoutManager(this)
        binding.devicesList.adapter = adapter
        binding.devicesList.setHasFixedSize(true)

        binding.doneBtn.setOnClickListener { finish() }

        binding.root.isFocusableInTouchMode = true
        binding.root.requestFocus()
        binding.root.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish()
                true
            } else {
                false
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // This is checked on every resume, so if the key has been cleared elsewhere, returning
        // here closes the screen before any fetch.
        if (prefs.apiKey.trim().isBlank()) {
            toast("Save your Govee API key first")
            finish()
            return
        }

        lifecycleScope.launch {
            // fetchDevices returns a Result and runs on the IO dispatcher. The callbacks below run
            // back on the main thread, so they can touch views.
            val result = withContext(Dispatchers.IO) { controller.fetchDevices() }
            result.onSuccess {
                fetched = it
                adapter.submit(fetched, prefs.getSelectedDevices())
                refreshSelectedCount()
                // Posted so that focus is requested after the RecyclerView has laid out the new
                // rows. With no rows, focus goes to Done instead.
                binding.devicesList.post {
                    if (binding.devicesList.childCount > 0) {
                        binding.devicesList.getChildAt(0)?.requestFocus()
                    } else {
                        binding.doneBtn.requestFocus()
                    }
                }
            }
            result.onFailure {
                // A failure with no message still shows "Fetch failed: unknown" before the screen
                // closes.
                toast("Fetch failed: ${it.message ?: "unknown"}")
                finish()
            }
        }
    }

    private fun refreshSelectedCount() {
        val count = prefs.getSelectedDevices().size
        binding.selectedCount.text = "Selected lights: $count"
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
