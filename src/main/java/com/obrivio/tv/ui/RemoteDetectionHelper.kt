package com.obrivio.tv.ui

import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent

/**
 * Finds the remotes attached to the box (external input devices with keys) and knows a default
 * button map for the remote families it recognises by name.
 */
object RemoteDetectionHelper {

    /** [profileKey] is null when the device's name matches no known remote family. */
    data class DetectedRemote(val name: String, val displayName: String, val profileKey: String?)

    private class Profile(val key: String, val displayName: String, val nameHints: List<String>, val preset: Map<Int, String>)

    private val PROFILES = listOf(
        Profile("colour_keys", "Remote with colour keys", listOf("ir remote", "rc", "remote control", "mtk", "amlogic"), mapOf(
            KeyEvent.KEYCODE_PROG_RED to "dvr_record",
            KeyEvent.KEYCODE_PROG_GREEN to "multiview",
            KeyEvent.KEYCODE_PROG_YELLOW to "favorites_toggle",
            KeyEvent.KEYCODE_PROG_BLUE to "tv_guide",
            KeyEvent.KEYCODE_INFO to "zap_info",
        )),
        Profile("shield", "NVIDIA SHIELD Remote", listOf("shield"), mapOf(
            KeyEvent.KEYCODE_BOOKMARK to "favorites_toggle",
        )),
        Profile("fire_tv", "Fire TV Remote", listOf("amazon", "fire tv", "aftv"), mapOf(
            KeyEvent.KEYCODE_BOOKMARK to "tv_guide",
        )),
        Profile("google_tv", "Google TV Remote", listOf("google", "chromecast"), mapOf(
            KeyEvent.KEYCODE_BOOKMARK to "multiview",
            KeyEvent.KEYCODE_INFO to "zap_info",
        )),
    )

    /** The external, non-virtual input devices that report keys. */
    fun scan(context: Context): List<DetectedRemote> =
        InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }
            .filter { !it.isVirtual && it.sources and InputDevice.SOURCE_KEYBOARD == InputDevice.SOURCE_KEYBOARD }
            .map { dev ->
                val lower = dev.name.lowercase()
                val profile = PROFILES.firstOrNull { p -> p.nameHints.any { lower.contains(it) } }
                DetectedRemote(dev.name, profile?.displayName ?: dev.name, profile?.key)
            }
            .distinctBy { it.name }

    /** Key code → action key (RemoteButtonSettingsActivity.ACTIONS); empty for an unknown profile. */
    fun getPresetForProfile(profileKey: String): Map<Int, String> =
        PROFILES.firstOrNull { it.key == profileKey }?.preset.orEmpty()
}
