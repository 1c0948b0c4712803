/*
 * Shows fetched Govee devices as checkable rows and reports each check change through onToggle.
 * submit replaces the list and rebuilds a set of model|MAC keys, and bind checks each row against
 * that set. The check listener also updates the set itself, so a recycled row redraws with the
 * user's latest choice before any new submit.
 */
package com.obrivio.tv.ui.govee

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.databinding.RowGoveeDeviceBinding
import com.obrivio.tv.govee.GoveeDevice
import com.obrivio.tv.govee.GoveePrefs

class GoveeDeviceAdapter(
    private val onToggle: (GoveeDevice, Boolean) -> Unit
) : RecyclerView.Adapter<GoveeDeviceAdapter.VH>() {

    private var items: List<GoveeDevice> = emptyList()
    /**
     * Keys in the form model|device. A row is drawn checked only when its key is in this set.
     */
    private var selected: Set<String> = emptySet()

    fun submit(devices: List<GoveeDevice>, selectedDevices: List<GoveePrefs.SelectedDevice>) {
        items = devices
        // Built from the stored deviceMac so the keys match key(), which builds the same form from
        // GoveeDevice.device.
        selected = selectedDevices.map { "${it.model}|${it.deviceMac}" }.toSet()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = RowGoveeDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.bind(item, selected.contains(key(item)))
    }

    override fun getItemCount(): Int = items.size

    private fun key(d: GoveeDevice): String = "${d.model}|${d.device}"

    inner class VH(private val binding: RowGoveeDeviceBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(d: GoveeDevice, isChecked: Boolean) {
            binding.deviceName.text = d.deviceName.ifBlank { "Govee Device" }
            binding.deviceMeta.text = "${d.model} • ${d.device}"

            binding.root.isFocusable = true
            binding.root.isFocusableInTouchMode = true
            // The checkbox takes no focus, so D-pad focus stays on the row and the row's click
            // handler does the toggling.
            binding.check.isFocusable = false
            binding.check.isFocusableInTouchMode = false

            // Runs before the new listener is attached. The flag stops the listener from this
            // holder's previous bind from treating the restore as a user toggle of whatever item
            // now sits at this position.
            setCheckedSilently(isChecked)

            binding.check.setOnCheckedChangeListener { _, checked ->
                if (ignoreCheckedCallback) return@setOnCheckedChangeListener
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    val item = items[pos]
                    // The local set is updated as well as reported, so a rebind of this row keeps
                    // the new state.
                    selected = if (checked) selected + key(item) else selected - key(item)
                    onToggle(item, checked)
                }
            }

            binding.root.setOnClickListener {
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // Flipping the checkbox fires the listener above, which records and reports the
                // change.
                binding.check.isChecked = !binding.check.isChecked
            }

            binding.root.setOnKeyListener { _, _, _ -> false }
        }

        private var ignoreCheckedCallback = false
        private fun setCheckedSilently(checked: Boolean) {
            ignoreCheckedCallback = true
            binding.check.isChecked = checked
            ignoreCheckedCallback = false
        }
    }
}
