package com.obrivio.tv.admin

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

/**
 * Installs an APK through the platform's PackageInstaller. For a device-owner app the session
 * commits without a prompt; otherwise the platform answers STATUS_PENDING_USER_ACTION, which
 * [UpdateAutoRestartReceiver] turns into the system's install confirmation.
 */
object SilentInstaller {
    const val ACTION_INSTALL_STATUS = "com.obrivio.tv.OTA_INSTALL_STATUS"

    /** True when the session was committed; the outcome arrives at [UpdateAutoRestartReceiver]. */
    fun installApk(context: Context, apkFile: File): Boolean {
        if (!apkFile.isFile || apkFile.length() <= 0L) return false
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(context.packageName) }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                apkFile.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apkFile.length()).use { out ->
                        input.copyTo(out)
                        session.fsync(out)
                    }
                }
            } catch (e: Exception) {
                session.abandon()
                throw e
            }
            val status = Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pending = PendingIntent.getBroadcast(context, sessionId, status, flags)
            session.commit(pending.intentSender)
        }
        return true
    }
}
