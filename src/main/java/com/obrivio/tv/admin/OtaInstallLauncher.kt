package com.obrivio.tv.admin

import android.app.Activity
import android.content.Context
import java.io.File

/**
 * Starts the install of a downloaded OTA APK (the prompted path, for apps that are not device
 * owner). [AdminOtaInstaller] leaves the APK's path in `hudson_admin_flags`
 * (pending_ota_path / pending_ota_version) and posts it on [NavigationCommandBus.otaFlow].
 */
object OtaInstallLauncher {
    private const val FLAGS = "hudson_admin_flags"

    // The same APK reaches here from several places (bus replay, prompt, updates dialog);
    // it is handed to the installer once.
    @Volatile private var lastLaunched: String? = null

    fun launch(activity: Activity, apkFile: File, version: String) {
        if (!apkFile.isFile) {
            AdminLogCollector.error("UPDATE", "UPDATE_INSTALL_FAILED", "APK for v$version is gone: ${apkFile.absolutePath}")
            clearPending(activity)
            return
        }
        val stamp = "${apkFile.absolutePath}@${apkFile.lastModified()}"
        if (stamp == lastLaunched) return
        lastLaunched = stamp
        AdminLogCollector.info("UPDATE", "OTA_READY", "Launching install of v$version")
        val ok = runCatching { SilentInstaller.installApk(activity, apkFile) }
            .onFailure {
                AdminLogCollector.error("UPDATE", "UPDATE_INSTALL_FAILED", "Install launch failed for v$version: ${it.message}")
            }.getOrDefault(false)
        // The status broadcast reports the outcome; a launched install is no longer pending.
        if (ok) clearPending(activity) else { lastLaunched = null }
    }

    /** Launches the install left pending by an earlier download, if any. */
    fun launchIfPending(activity: Activity) {
        val prefs = activity.getSharedPreferences(FLAGS, Context.MODE_PRIVATE)
        val path = prefs.getString("pending_ota_path", null)?.takeIf { it.isNotBlank() } ?: return
        val version = prefs.getString("pending_ota_version", null).orEmpty()
        launch(activity, File(path), version)
    }

    private fun clearPending(context: Context) {
        context.getSharedPreferences(FLAGS, Context.MODE_PRIVATE).edit()
            .remove("pending_ota_path").remove("pending_ota_version").apply()
    }
}
