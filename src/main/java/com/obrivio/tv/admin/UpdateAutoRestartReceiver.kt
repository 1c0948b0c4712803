package com.obrivio.tv.admin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Handles two events:
 *
 * 1. MY_PACKAGE_REPLACED
 *    After an APK install Android kills the old process.
 *    We detect this and relaunch HudsonTV so the update feels seamless.
 *
 * 2. OTA install status (com.obrivio.tv.OTA_INSTALL_STATUS)
 *    - STATUS_PENDING_USER_ACTION → routes to the system confirm UI.
 *    - Failure               → persists error to SharedPreferences so the main
 *                              activity can surface it to the user on next launch.
 */
class UpdateAutoRestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // The system sends this to the app itself after its APK is replaced, and it starts the
            // new process.
            Intent.ACTION_MY_PACKAGE_REPLACED -> handlePackageReplaced(context)
            "com.obrivio.tv.OTA_INSTALL_STATUS" -> handleInstallStatus(context, intent)
        }
    }

    private fun handlePackageReplaced(context: Context) {
        // Relaunch the main activity in a new task, clearing anything above it.
        runCatching {
            // If the package has no launcher activity this is null, and nothing is started.
            val launchIntent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
                ?.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            launchIntent?.let { context.startActivity(it) }
        }

        // Log the successful update so admin cloud logs show it.
        runCatching {
            // Logged even when the relaunch failed, because the two steps are wrapped separately.
            AdminLogCollector.info(
                "UPDATE",
                "UPDATE_SUCCESS",
                "App updated and auto-restarted to v11.1.8"
            )
        }
    }

    @Suppress("DEPRECATION")
    private fun handleInstallStatus(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it is handled as a failed install.
        val pmStatus = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        // Empty when absent, so the failure text falls back to the numeric status code.
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

        when (pmStatus) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Routes to the system "Install this app?" confirmation screen.
                val confirmIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // The typed overload exists from API 33. Older releases need the deprecated
                    // untyped call.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                runCatching {
                    // NEW_TASK is required because a receiver's Context is not an Activity.
                    confirmIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ?.let { context.startActivity(it) }
                }
                runCatching {
                    AdminLogCollector.info("UPDATE", "OTA_STATUS", "Routing to system install confirmation UI")
                }
            }

            // No relaunch happens here, since the package-replaced broadcast handles it.
            PackageInstaller.STATUS_SUCCESS -> {
                // Informational; the MY_PACKAGE_REPLACED handler above drives the relaunch.
                runCatching {
                    AdminLogCollector.info("UPDATE", "OTA_STATUS", "PackageInstaller STATUS_SUCCESS")
                }
            }

            else -> {
                // Any non-zero, non-pending status is an install failure.
                val cause = message.ifBlank { "PackageInstaller status code $pmStatus" }
                // Logging errors are swallowed so that the failure message below is still saved.
                runCatching {
                    AdminLogCollector.error(
                        "UPDATE",
                        "UPDATE_INSTALL_FAILED",
                        "Install failed post-commit: $cause"
                    )
                }
                // Persist a human-readable failure so the main activity can surface it.
                context.getSharedPreferences("hudson_admin_flags", Context.MODE_PRIVATE)
                    .edit()
                    .putString("pending_msg_title", "Update Failed")
                    .putString(
                        "pending_msg_body",
                        "The update could not be installed.\n\nError: $cause\n\nPlease try again from Settings → Updates."
                    )
                    .putInt("pending_msg_duration", 12_000)
                    .apply()
            }
        }
    }
}
