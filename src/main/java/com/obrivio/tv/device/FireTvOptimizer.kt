/*
 * On low-end hardware (Fire TV, or 1 to 3071 MB of RAM), writes a fixed set of watchdog,
 * quality-assist, buffering and fallback defaults into AppPreferences. A flag in its own prefs
 * file then makes later calls return early.
 */
package com.obrivio.tv.device

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences

object FireTvOptimizer {
    private const val TAG = "FireTvOptimizer"
    private const val PREFS_NAME = "device_optimizer"
    private const val KEY_APPLIED = "fire_tv_settings_v2"

    fun applyOnce(context: Context) {
        val capabilities = DeviceProfileRegistry.current(context)
        // Devices that are not low-end never set the flag, so each call checks them again.
        if (!capabilities.isLowEndHardware) return

        val optimizerPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (optimizerPrefs.getBoolean(KEY_APPLIED, false)) return

        val appPreferences = AppPreferences.get(context)
        appPreferences.setPlaybackWatchdogEnabled(true)
        appPreferences.setPlaybackWatchdogLevel("gentle")
        appPreferences.setWatchdogCooldownSeconds(20)
        appPreferences.setWatchdogDiagnosticsOverlay(false)
        appPreferences.setAdaptiveQualityAssistEnabled(true)
        appPreferences.setAdaptiveQualityAssistAggressiveness("gentle")
        appPreferences.setAdaptiveQualityAssistMaxTier(1)
        appPreferences.setAdaptiveQualityAssistStabilityWindowMinutes(5)
        appPreferences.setStabilityBufferMode("8s")
        appPreferences.setAutoStabilizeUnstableChannels(false)
        appPreferences.setQualityFallbackMode("allow_lower")

        // The flag is written only after every setting, so if the process dies partway, the next
        // call applies all of them again. Renaming KEY_APPLIED would also reapply them,
        // overwriting the user's choices.
        optimizerPrefs.edit().putBoolean(KEY_APPLIED, true).apply()
        Log.i(TAG, "Applied Fire TV optimized defaults ram=${capabilities.totalRamMb}MB model=${capabilities.model}")
    }
}
