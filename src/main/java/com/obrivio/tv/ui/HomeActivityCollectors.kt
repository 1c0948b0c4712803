package com.obrivio.tv.ui

import com.obrivio.tv.admin.NavigationCommandBus
import com.obrivio.tv.admin.OtaInstallLauncher

import java.io.File

/**
 * Forwards every navigation command from [NavigationCommandBus] to the activity.
 */
internal suspend fun HomeActivity.collectAdminNavCommands() {
    // Commands are handled one at a time, in emission order.
    NavigationCommandBus.flow.collect { handleAdminNavCommand(it) }
}

/**
 * When an OTA download is ready, hand the local APK path and version to
 * [OtaInstallLauncher].
 */
internal suspend fun HomeActivity.collectOtaReadyEvents() {
    // Each launch finishes before the next event is taken.
    NavigationCommandBus.otaFlow.collect { event ->
        OtaInstallLauncher.launch(this, File(event.apkPath), event.version)
    }
}
