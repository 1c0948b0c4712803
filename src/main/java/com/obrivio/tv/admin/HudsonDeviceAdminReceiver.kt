package com.obrivio.tv.admin

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/**
 * The app's device-admin component ([DeviceOwnerHelper.adminComponent]). When the app is set as
 * device owner, OTA updates install silently through [SilentInstaller].
 * Declared in the manifest with the policy file res/xml/device_admin_policies.xml.
 */
class HudsonDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        runCatching { AdminLogCollector.info("ADMIN", "DEVICE_ADMIN", "Device admin enabled") }
    }

    override fun onDisabled(context: Context, intent: Intent) {
        runCatching { AdminLogCollector.info("ADMIN", "DEVICE_ADMIN", "Device admin disabled") }
    }
}
