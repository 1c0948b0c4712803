/*
 * Returns the current device profile for the fragment's context, or null if requireContext or the
 * lookup throws.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.device.DeviceCapabilities
import com.obrivio.tv.device.DeviceProfileRegistry

internal suspend fun loadDeviceCapabilities(fragment: SettingsFragment): DeviceCapabilities? =
    runCatching { DeviceProfileRegistry.current(fragment.requireContext()) }.getOrNull()
