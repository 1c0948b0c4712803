package com.obrivio.tv.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obrivio.tv.data.AppPreferences

/**
 * "Launch on boot" (settings hub, AppPreferences.launchOnBoot): opens the app's launcher screen
 * once the TV has started. Off by default; nothing happens while the setting is off.
 */
class LaunchOnBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED || !AppPreferences.get(context).launchOnBoot) return
        val launch = context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, LauncherActivity::class.java)
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
