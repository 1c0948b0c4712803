/*
 * Reports whether this app is device owner, asking the device policy service once and caching the
 * answer for the process lifetime.
 */
package com.obrivio.tv.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

object DeviceOwnerHelper {

    fun adminComponent(context: Context): ComponentName =
        ComponentName(context.packageName, HudsonDeviceAdminReceiver::class.java.name)

    @Volatile
    private var cached: Boolean? = null

    fun isDeviceOwner(context: Context): Boolean {
        cached?.let { return it }

        // A missing service or a thrown exception counts as false, and that false is cached like a
        // real answer.
        val result = runCatching {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            dpm?.isDeviceOwnerApp(context.packageName) == true
        }.getOrElse { false }

        cached = result
        return result
    }
}
