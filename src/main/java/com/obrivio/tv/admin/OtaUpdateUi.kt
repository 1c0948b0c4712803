/*
 * Builds the updates dialog in code and drives it from a local render function. Each time render
 * runs, it re-reads the cached manifest from AdminUpdateChecker and any pending update from
 * UpdateManager. A main-thread coroutine scope lives as long as the dialog. Check now runs a
 * forced check on the IO dispatcher, and Install downloads through AdminOtaInstaller while showing
 * progress. Dismissing the dialog cancels that scope.
 */
package com.obrivio.tv.admin

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The "Updates" dialog of the settings screens and the update prompt: installed and latest
 * version (from [AdminUpdateChecker]'s cached manifest), the changelog, a check, and a
 * download-and-install through [AdminOtaInstaller] with its progress.
 */
class OtaUpdateUi(private val activity: Activity) {

    /** [checkNow]: run a forced manifest check first (the settings "Updates" entry). */
    fun showUpdatesDialog(checkNow: Boolean = false) {
        // Converts dp to pixels; at density 2.0, for example, pad is 48 px.
        val dp = activity.resources.displayMetrics.density
        val pad = (24 * dp).toInt()
        // SupervisorJob means a failed check does not cancel a running download, or the reverse.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val dialog = Dialog(activity, android.R.style.Theme_Material_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#1E1E1E"))
            setPadding(pad, pad, pad, (16 * dp).toInt())
            minimumWidth = (420 * dp).toInt()
        }
        root.addView(TextView(activity).apply {
            text = "Updates"
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, (10 * dp).toInt())
        })
        val status = TextView(activity).apply {
            textSize = 14f
            setTextColor(Color.parseColor("#CCCCCC"))
        }
        root.addView(status)
        val changelog = TextView(activity).apply {
            textSize = 13f
            setTextColor(Color.parseColor("#AAAAAA"))
            setLineSpacing(4f * dp, 1f)
        }
        // A fixed 200 dp height makes a long changelog scroll instead of growing the dialog. Being
        // focusable lets a remote scroll it.
        root.addView(ScrollView(activity).apply {
            isFocusable = true
            addView(changelog)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (200 * dp).toInt())
                .also { it.topMargin = (8 * dp).toInt() }
        })

        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        val check = button(dp, "Check now")
        val install = button(dp, "Install")
        val close = button(dp, "Close")
        row.addView(check); row.addView(install); row.addView(close)
        root.addView(row)

        // Redraws the status text, the changelog and Install's visibility from the stored state. A
        // given message is appended as its own paragraph.
        fun render(message: String? = null) {
            val latestCode = AdminUpdateChecker.getLatestVersionCode(activity)
            // An update counts as available when the checker reports one or UpdateManager holds a
            // pending one. The name and changelog fall back to the pending update when the
            // checker's values are blank.
            val available = AdminUpdateChecker.isUpdateAvailable(activity) ||
                UpdateManager.getPendingUpdate(activity) != null
            val latestName = AdminUpdateChecker.getLatestVersionName(activity)
                .ifBlank { UpdateManager.getPendingUpdate(activity)?.version.orEmpty() }
            status.text = buildString {
                append("Installed: ${installedVersion()}\n")
                append(
                    when {
                        // For example, name 2.0 with code 200 shows "Available: v2.0 (200)"; a
                        // code of 0 leaves the parentheses out.
                        available -> "Available: v$latestName" + if (latestCode > 0) " ($latestCode)" else ""
                        // A latest code above 0 with nothing available reads as up to date.
                        latestCode > 0 -> "Up to date"
                        else -> "No update information yet"
                    }
                )
                if (message != null) append("\n\n$message")
            }
            changelog.text = AdminUpdateChecker.getChangelog(activity)
                .ifBlank { UpdateManager.getPendingUpdate(activity)?.changelog.orEmpty() }
            install.visibility = if (available) android.view.View.VISIBLE else android.view.View.GONE
        }

        fun runCheck() {
            render("Checking…")
            scope.launch {
                val found = withContext(Dispatchers.IO) {
                    // An exception from the check counts as nothing found.
                    runCatching { AdminUpdateChecker.checkNow(activity, force = true) }.getOrDefault(false)
                }
                // When nothing is found, the message tells a disabled admin config apart from a
                // check that found no newer version.
                render(if (found) null else if (AdminConfig.isEnabled()) "No newer version found." else "Updates are not configured.")
            }
        }

        check.setOnClickListener { runCheck() }
        close.setOnClickListener { dialog.dismiss() }
        // The URL, version and hash each come from the pending update when it has that value, else
        // from the checker's manifest.
        install.setOnClickListener {
            val pending = UpdateManager.getPendingUpdate(activity)
            val url = pending?.url ?: AdminUpdateChecker.getLatestApkUrl(activity)
            val version = pending?.version ?: AdminUpdateChecker.getLatestVersionName(activity)
            val sha = pending?.sha256 ?: AdminUpdateChecker.getLatestSha256(activity)
            if (url.isBlank()) { render("No download address for this update."); return@setOnClickListener }
            // Both buttons stay disabled until the download returns, so a second download or check
            // cannot start.
            install.isEnabled = false
            check.isEnabled = false
            scope.launch {
                // The callback receives a percentage, or a negative value once installing begins.
                // A non-null result is an error message to show.
                val error = AdminOtaInstaller(activity).downloadAndInstallDetailed(url, version, sha) { p ->
                    render(if (p >= 0) "Downloading… $p%" else "Installing…")
                }
                install.isEnabled = true
                check.isEnabled = true
                if (error != null) {
                    render(error)
                } else {
                    render("Installing v$version…")
                    // A device that is not device owner needs the prompted install, which is
                    // started from the pending path. A device owner installs without this step.
                    if (!DeviceOwnerHelper.isDeviceOwner(activity)) OtaInstallLauncher.launchIfPending(activity)
                }
            }
        }

        dialog.setContentView(root)
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout((520 * dp).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
        // Focus starts on Install when an update is shown, else on Check now, so the remote always
        // has a target.
        dialog.setOnShowListener { (if (install.visibility == android.view.View.VISIBLE) install else check).requestFocus() }
        // Cancels any running check or download coroutine, so none of them redraws a closed
        // dialog.
        dialog.setOnDismissListener { scope.cancel() }
        render()
        // If show() throws, the scope is cancelled and no check starts.
        try { dialog.show() } catch (_: Throwable) { scope.cancel(); return }
        if (checkNow) runCheck()
    }

    @Suppress("DEPRECATION")
    private fun installedVersion(): String = try {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        "v${info.versionName} (${info.versionCode})"
    } catch (_: Exception) {
        "unknown"
    }

    /**
     * The buttons have a transparent background, so focus is shown only by alpha: 1.0 when
     * focused, 0.65 otherwise.
     */
    private fun button(dp: Float, label: String): Button = Button(activity).apply {
        text = label
        textSize = 14f
        isAllCaps = false
        isFocusable = true
        setTextColor(Color.parseColor("#00BCD4"))
        setBackgroundColor(0)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).also { it.marginStart = (8 * dp).toInt() }
        setOnFocusChangeListener { v, hasFocus -> v.alpha = if (hasFocus) 1.0f else 0.65f }
    }
}
