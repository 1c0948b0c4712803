package com.obrivio.tv.ui

import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent

/**
 * Finds the remotes connected to the TV for [RemoteButtonSettingsActivity]'s auto-detect: every real (not virtual)
 * input device with keys. A device that has the four colour keys gets the "color_keys" profile, whose preset
 * gives each watched button of the settings list an action; other devices have no profile.
 */
object RemoteDetectionHelper {

    data class DetectedRemote(val name: String, val displayName: String, val profileKey: String?)

    private const val PROFILE_COLOR_KEYS = "color_keys"

    private val COLOR_KEYS = intArrayOf(
        KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_GREEN, KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE,
    )

    fun scan(context: Context): List<DetectedRemote> =
        InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }
            .filter { !it.isVirtual && (it.sources and InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD }
            .map { device ->
                val hasColorKeys = device.hasKeys(*COLOR_KEYS).all { it }
                DetectedRemote(
                    name = device.name,
                    displayName = device.name.ifBlank { "Remote" },
                    profileKey = if (hasColorKeys) PROFILE_COLOR_KEYS else null,
                )
            }

    /** Key code → action key (one of [RemoteButtonSettingsActivity.ACTIONS]); empty for an unknown profile. */
    fun getPresetForProfile(profileKey: String): Map<Int, String> = when (profileKey) {
        PROFILE_COLOR_KEYS -> linkedMapOf(
            KeyEvent.KEYCODE_PROG_RED to "dvr_record",
            KeyEvent.KEYCODE_PROG_GREEN to "favorites_toggle",
            KeyEvent.KEYCODE_PROG_YELLOW to "track_picker",
            KeyEvent.KEYCODE_PROG_BLUE to "multiview",
            KeyEvent.KEYCODE_INFO to "zap_info",
        )
        else -> emptyMap()
    }
}
