package com.obrivio.tv.ui.DVR

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Battery-optimization exemption helpers, so the OS is less likely to
 * reclaim the process while a recording runs in the background.
 */
object DvrBackground {

    /** True when the battery-optimization exemption is already granted. */
    fun isExempt(context: Context): Boolean {
        // If the service is unavailable or the query throws, the app is reported as exempt, so no
        // prompt is shown.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return runCatching { pm.isIgnoringBatteryOptimizations(context.packageName) }.getOrDefault(true)
    }

    /**
     * Fire the system exemption prompt, falling back to the
     * battery-optimization settings list when it can't be launched.
     */
    fun requestExemptIfNeeded(context: Context) {
        if (isExempt(context)) return
        val pkg = context.packageName
        val launched = runCatching {
            // NEW_TASK is required because the context may not be an Activity.
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$pkg"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        }.getOrDefault(false)
        // The fallback opens the general list, where the user has to find the app manually.
        if (!launched) {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}
