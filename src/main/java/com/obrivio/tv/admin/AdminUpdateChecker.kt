package com.obrivio.tv.admin

import android.content.Context
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.remote.InternalLogBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Checks the R2 manifest for new app versions and queues updates.
 *
 * Throttled to one check per hour via SharedPreferences unless forced.
 *
 * Update flow:
 *  1. Fetch `manifest-beta.json` (beta opt-in) or `manifest.json` from R2 via [R2Helper.getObject]
 *  2. Parse platforms → ANDROID_TV → stable channel
 *  3. If versionCode > current version code → save as pending update and queue a prompt
 *  4. If forceUpdate is set → also download and install via [AdminOtaInstaller]
 */
object AdminUpdateChecker {

    private const val PREF_NAME        = "hudson_admin_update"
    private const val KEY_LAST_CHECK_MS = "last_check_ms"
    private const val KEY_LATEST_VCODE  = "latest_version_code"
    private const val KEY_LATEST_VNAME  = "latest_version_name"
    private const val KEY_LATEST_APK    = "latest_apk_url"
    private const val KEY_CHANGELOG     = "latest_changelog"
    private const val KEY_FORCE_UPDATE  = "force_update"
    private const val KEY_SHA256        = "latest_sha256"
    private const val COOLDOWN_MS       = 60 * 60 * 1000L  // 1 hour

    /**
     * Fetch manifest and return true if a new version is available.
     * Respects COOLDOWN_MS unless [force] is set.
     */
    fun checkNow(context: Context, force: Boolean = false): Boolean {
        // Returning here leaves the cooldown timestamp untouched, so a disabled check does not use
        // up the hour.
        if (!AdminConfig.isEnabled()) return false
        val ctx   = context.applicationContext
        val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        val now      = System.currentTimeMillis()
        val lastCheck = prefs.getLong(KEY_LAST_CHECK_MS, 0L)
        if (!force && (now - lastCheck) < COOLDOWN_MS) {
            val minsAgo = (now - lastCheck) / 60_000L
            InternalLogBuffer.log("ADMIN_UPDATE", "Skipped — cooldown active (last check ${minsAgo}min ago)")
            return false
        }
        // Stored before the fetch, so a missing manifest, parse error or rollout hold still waits
        // out the full hour unless forced.
        prefs.edit().putLong(KEY_LAST_CHECK_MS, now).apply()

        // Check if the user has opted into the beta channel via Settings toggle
        val wantsBeta = try {
            AppPreferences.get(ctx).joinBetaChannel
        } catch (_: Throwable) { false }

        // Beta channel: try manifest-beta.json; if absent fall back to stable manifest
        val manifestJson = if (wantsBeta) {
            // A null or blank beta object counts as absent, and the stable manifest is fetched
            // instead.
            R2Helper.getObject("manifest-beta.json").also {
                if (it.isNullOrBlank()) InternalLogBuffer.log("ADMIN_UPDATE", "Beta manifest absent — falling back to stable")
            }
        } else null

        // Stable channel (or beta fallback)
        val resolvedJson = if (!manifestJson.isNullOrBlank()) manifestJson
                           else R2Helper.getObject("manifest.json")

        if (resolvedJson.isNullOrBlank()) {
            InternalLogBuffer.log("ADMIN_UPDATE", "Manifest not found in R2")
            return false
        }

        return try {
            val manifest  = JSONObject(resolvedJson)
            // A manifest without these sections returns false with no log line, and the cached
            // values are left as they were.
            val platforms = manifest.optJSONObject("platforms") ?: return false
            val tvChannel = platforms.optJSONObject("ANDROID_TV") ?: return false
            val stable    = tvChannel.optJSONObject("stable") ?: return false

            // A missing versionCode reads as 0, which never exceeds 11228, so the device is
            // treated as up to date.
            val latestCode  = stable.optInt("versionCode", 0)
            val latestName  = stable.optString("version", "")
            val apkUrl      = stable.optString("url", "")
            val sha256      = stable.optString("sha256", "")
            val changelog   = stable.optString("changelog", "")
            val forceUpdate = stable.optBoolean("forceUpdate", false)

            // Persist latest info for the cached getters
            prefs.edit()
                .putInt(KEY_LATEST_VCODE, latestCode)
                .putString(KEY_LATEST_VNAME, latestName)
                .putString(KEY_LATEST_APK, apkUrl)
                .putString(KEY_SHA256, sha256)
                .putString(KEY_CHANGELOG, changelog)
                .putBoolean(KEY_FORCE_UPDATE, forceUpdate)
                .apply()

            // Staged rollout gate: rolloutPercent (0–100) limits adoption to a
            // subset of devices. Bucket is a stable hash of deviceId so the same
            // device always falls in the same bucket (no thrashing).
            val rolloutPercent = stable.optInt("rolloutPercent", 100).coerceIn(0, 100)
            // The cached values are already written above, so isUpdateAvailable can report true
            // for a device this gate holds back. The threshold 11228 also appears below, in the
            // log text and in isUpdateAvailable, and all of these must stay equal.
            if (latestCode > 11228 && rolloutPercent < 100) {
                // With rolloutPercent 40, bucket 37 proceeds and bucket 52 is held. A value of 0
                // holds every device, and 100 skips the gate.
                val bucket = kotlin.math.abs(
                    DeviceIdentity.getDeviceId(ctx).hashCode()
                ) % 100
                if (bucket >= rolloutPercent) {
                    InternalLogBuffer.log(
                        "ADMIN_UPDATE",
                        "Update v$latestName held by staged rollout (bucket=$bucket >= $rolloutPercent%)"
                    )
                    return false
                }
            }

            if (latestCode > 11228) {
                InternalLogBuffer.log("ADMIN_UPDATE", "Update available: $latestCode ($latestName) > 11228 (11.1.8). APK: $apkUrl")
                // Save as pending for user-initiated download
                UpdateManager.setPendingUpdate(ctx, apkUrl, latestName, sha256, changelog)
                // Show a notification msg so the user knows to go to Settings
                val msgPrefs = ctx.getSharedPreferences("hudson_admin_flags", Context.MODE_PRIVATE)
                // Uses fixed keys, so a newer pending message overwrites an older one.
                msgPrefs.edit()
                    .putString("pending_msg_title",    "Update Available: v$latestName")
                    .putString("pending_msg_body",     buildString {
                        // A blank changelog drops the blank-line separator, leaving only the
                        // Settings hint.
                        if (changelog.isNotBlank()) append("$changelog\n\n")
                        append("Go to Settings → Updates to install.")
                    })
                    .putInt("pending_msg_duration", 12000)
                    .apply()
                if (forceUpdate) {
                    InternalLogBuffer.log("ADMIN_UPDATE", "forceUpdate=true — auto-downloading v$latestName (prompt also queued)")
                    UpdateManager.saveCurrentVersion(ctx)
                    // This is a detached scope, so checkNow returns true before the download
                    // finishes. The outcome is only logged.
                    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                        val ok = AdminOtaInstaller(ctx).downloadAndInstall(apkUrl, latestName, sha256)
                        InternalLogBuffer.log(
                            "ADMIN_UPDATE",
                            if (ok) "Auto-download committed for v$latestName" else "Auto-download failed for v$latestName"
                        )
                    }
                }
                // True means a pending update was queued, whether or not forceUpdate started a
                // download.
                return true
            }
            // Manifest says up-to-date
            InternalLogBuffer.log("ADMIN_UPDATE", "Up to date: 11228 (11.1.8)")
            false
        } catch (t: Throwable) {
            // Any exception, including malformed JSON, becomes false. The cooldown timestamp is
            // already saved.
            InternalLogBuffer.log("ADMIN_UPDATE", "Update check error", t)
            false
        }
    }

    // ── Cached getters (safe to call from any thread) ─────────────────────────

    fun isUpdateAvailable(context: Context): Boolean =
        getLatestVersionCode(context) > 11228

    /**
     * Defaults to 0 before any successful parse, so isUpdateAvailable is false on a fresh install.
     */
    fun getLatestVersionCode(context: Context): Int =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_LATEST_VCODE, 0)

    fun getLatestVersionName(context: Context): String =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LATEST_VNAME, "") ?: ""

    fun getLatestApkUrl(context: Context): String =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LATEST_APK, "") ?: ""

    fun getLatestSha256(context: Context): String =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SHA256, "") ?: ""

    fun getChangelog(context: Context): String =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CHANGELOG, "") ?: ""

    fun isForceUpdate(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_FORCE_UPDATE, false)
}
