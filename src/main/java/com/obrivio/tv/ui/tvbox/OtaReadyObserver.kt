package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.admin.NavigationCommandBus
import com.obrivio.tv.admin.OtaInstallLauncher
import java.io.File

/**
 * Collects [NavigationCommandBus.otaFlow] for the lifetime of a TvBoxHomeActivity instance.
 *
 * When a fragment is on the back stack the installer is launched directly with the downloaded
 * APK; otherwise [maybeNudgeOtaReady] is asked to tell the user that an update is ready.
 */
internal suspend fun TvBoxHomeActivity.observeOtaReady() {
    // collect runs this block for one event at a time, so the next OTA event waits until the
    // launch or nudge returns.
    NavigationCommandBus.otaFlow.collect { evt ->
                if (supportFragmentManager.backStackEntryCount > 0) {
                    OtaInstallLauncher.launch(this@observeOtaReady, File(evt.apkPath), evt.version)
                } else {
                    maybeNudgeOtaReady(evt.version)
                }
            }
}
