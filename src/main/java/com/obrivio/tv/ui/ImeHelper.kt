package com.obrivio.tv.ui

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.inputmethod.InputMethodManager
import com.obrivio.tv.admin.DeviceOwnerHelper

/**
 * Makes sure text fields get an on-screen keyboard on a TV box. When the default input method is
 * unset or no longer enabled, a device-owner install selects an enabled one, preferring a TV
 * (leanback) keyboard. Without device-owner rights the setting is only logged.
 */
object ImeHelper {

    private const val TAG = "ImeHelper"

    fun ensureTvKeyboard(context: Context) {
        runCatching {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
            val enabled = imm.enabledInputMethodList.map { it.id }
            if (enabled.isEmpty()) {
                Log.w(TAG, "no enabled input method")
                return
            }
            val current = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD).orEmpty()
            if (current in enabled) return
            val pick = enabled.firstOrNull { it.contains("leanback", ignoreCase = true) } ?: enabled.first()
            if (!DeviceOwnerHelper.isDeviceOwner(context)) {
                Log.i(TAG, "default input method '$current' not enabled; not device owner, leaving it (would pick $pick)")
                return
            }
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.setSecureSetting(DeviceOwnerHelper.adminComponent(context), Settings.Secure.DEFAULT_INPUT_METHOD, pick)
            Log.i(TAG, "default input method set to $pick")
        }.onFailure { Log.w(TAG, "ensureTvKeyboard failed: ${it.message}") }
    }
}
