package com.obrivio.tv.admin

import android.content.Context
import com.obrivio.tv.data.ProfileStateBackup
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OTA update installer with progress tracking.
 *
 * Downloads the APK (signed R2 download or plain HTTP), verifies SHA-256
 * when one is supplied, and installs silently if the app is device owner.
 * Otherwise it writes pending flags, backs up profile state and posts the
 * ready APK to the navigation bus for a prompted install.
 *
 * **Concurrency**: only ONE download runs at a time, gated by
 * [downloadInFlight]. A second call while one is in flight returns an
 * error string immediately without creating another OkHttp call.
 *
 * **Stream timeouts**: an explicit `readTimeout` means a half-dead TCP
 * connection that never returns data fails after ~30 s. The error is
 * surfaced once; there is no automatic retry.
 */
class AdminOtaInstaller(private val context: Context) {

    companion object {
        /** Single-instance lock — only ONE download can actually run. */
        private val downloadInFlight = AtomicBoolean(false)
    }

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        // readTimeout = max time between BYTES, not the whole body. A
        // live download streams continuously; a stalled connection
        // returns no bytes and fails once this elapses.
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Set on the most recent download attempt when it fails. Read by
     * [downloadAndInstallLocked] to produce an operator-readable error
     * message when [downloadApk] returns no file.
     */
    @Volatile private var lastDownloadError: String? = null

    /** Returns true when the download and install hand-off succeeded. */
    suspend fun downloadAndInstall(
        url: String,
        version: String,
        sha256: String,
        onProgress: (suspend (Int) -> Unit)? = null
    ): Boolean {
        return downloadAndInstallDetailed(url, version, sha256, onProgress) == null
    }

    /**
     * Detailed variant — returns null on success, an operator-readable
     * error string on failure.
     */
    suspend fun downloadAndInstallDetailed(
        url: String,
        version: String,
        sha256: String,
        onProgress: (suspend (Int) -> Unit)? = null
    ): String? = withContext(Dispatchers.IO) {
        // Single-instance gate — drop concurrent calls fast.
        if (!downloadInFlight.compareAndSet(false, true)) {
            AdminLogCollector.info(
                "UPDATE", "OTA_READY",
                "Skipping duplicate download request for v$version — one already running"
            )
            return@withContext "An update download is already in progress"
        }
        try {
            downloadAndInstallLocked(url, version, sha256, onProgress)
        } finally {
            downloadInFlight.set(false)
        }
    }

    private suspend fun downloadAndInstallLocked(
        url: String,
        version: String,
        sha256: String,
        onProgress: (suspend (Int) -> Unit)? = null
    ): String? = withContext(Dispatchers.IO) {
        try {
            val apkFile = downloadApk(url, onProgress)
            if (apkFile == null) {
                AdminLogCollector.error("UPDATE", "UPDATE_DOWNLOAD_FAILED",
                    "Download failed for v$version from $url")
                cleanupFailedDownload()
                // Surface the specific failure recorded by downloadApk(), if any.
                return@withContext lastDownloadError ?: "Download failed — check your connection"
            }

            // Download just hit 100% — push that to the UI immediately
            // so the bar doesn't sit at 99% during SHA verify / backup.
            if (onProgress != null) {
                withContext(Dispatchers.Main) { onProgress(100) }
            }

            // Verify SHA-256 when one was supplied
            if (sha256.isNotBlank()) {
                val actualHash = sha256Hex(apkFile)
                if (!actualHash.equals(sha256, ignoreCase = true)) {
                    AdminLogCollector.error("UPDATE", "UPDATE_INSTALL_FAILED",
                        "SHA-256 mismatch for v$version: expected=$sha256 actual=$actualHash")
                    apkFile.delete()
                    cleanupFailedDownload()
                    return@withContext "Downloaded file failed verification — try again"
                }
            }

            // Device owner: try silent install.
            if (DeviceOwnerHelper.isDeviceOwner(context)) {
                AdminLogCollector.info("UPDATE", "OTA_READY",
                    "Device owner detected — installing v$version silently")
                val success = runCatching {
                    SilentInstaller.installApk(context, apkFile)
                }.onFailure {
                    AdminLogCollector.error("UPDATE", "UPDATE_INSTALL_FAILED",
                        "Silent install threw: ${it.message}")
                }.getOrDefault(false)
                if (success) {
                    // Emit the -1 sentinel to signal the install has been committed.
                    if (onProgress != null) withContext(Dispatchers.Main) { onProgress(-1) }
                    AdminLogCollector.info("UPDATE", "OTA_READY",
                        "Silent install committed for v$version")
                    return@withContext null
                }
                // Fall through to manual install
                AdminLogCollector.info("UPDATE", "OTA_READY",
                    "Silent install failed for v$version — falling back to prompted install")
            }

            // Write pending flags so runtime can detect install-commit
            context.getSharedPreferences("hudson_admin_flags", Context.MODE_PRIVATE)
                .edit()
                .putString("pending_ota_path", apkFile.absolutePath)
                .putString("pending_ota_version", version)
                .apply()

            // Backup profile state before install
            runCatching {
                ProfileStateBackup.backupAllProfiles(context)
            }.onFailure {
                AdminLogCollector.info("UPDATE", "OTA_READY",
                    "Profile backup before install failed: ${it.message}")
            }

            // Post the ready APK to the navigation bus.
            NavigationCommandBus.postOtaReady(apkFile.absolutePath, version)

            // Emit the "download done, install ready" sentinel.
            if (onProgress != null) withContext(Dispatchers.Main) { onProgress(-1) }

            AdminLogCollector.info("UPDATE", "OTA_READY",
                "APK ready for install: v$version at ${apkFile.absolutePath}")
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure is logged and cleaned up so the caller
            // gets an error string instead of an exception.
            AdminLogCollector.error("UPDATE", "UPDATE_INSTALL_FAILED",
                "OTA installer threw: ${e.message}")
            cleanupFailedDownload()
            // Map the technical exception to an operator-readable reason.
            when (e) {
                is SocketTimeoutException ->
                    "Network stalled — no data for 30s"
                is UnknownHostException ->
                    "Can't reach the update server — check your connection"
                is IOException ->
                    "Network error: ${e.message ?: "connection dropped"}"
                else ->
                    "Update failed: ${e.message ?: "unknown error"}"
            }
        }
    }

    /**
     * Clean up the partial APK download AND any pending OTA state so a
     * later retry starts from a known-clean baseline. Cleanup only — the
     * operator decides whether to retry.
     */
    private fun cleanupFailedDownload() {
        runCatching {
            java.io.File(context.filesDir, "ota_update.apk").delete()
        }
        runCatching {
            context.getSharedPreferences("hudson_admin_flags", Context.MODE_PRIVATE)
                .edit()
                .remove("pending_ota_path")
                .remove("pending_ota_version")
                .apply()
        }
    }

    private suspend fun downloadApk(
        url: String,
        onProgress: (suspend (Int) -> Unit)?
    ): File? {
        val outputFile = File(context.filesDir, "ota_update.apk")

        // If URL points to R2, use signed download
        if (url.contains(AdminConfig.R2_ENDPOINT, ignoreCase = true) ||
            url.contains("r2.cloudflarestorage.com", ignoreCase = true)
        ) {
            // Extract object key from URL.
            val objectKey = if (url.startsWith("${AdminConfig.R2_ENDPOINT.trimEnd('/')}/${AdminConfig.R2_BUCKET}/", ignoreCase = true)) {
                url.removePrefix("${AdminConfig.R2_ENDPOINT.trimEnd('/')}/${AdminConfig.R2_BUCKET}/")
            } else {
                // Try to extract key from path-style URL
                url.substringAfterLast("${AdminConfig.R2_BUCKET}/")
            }

            // The progress callback is not a suspend context, so block on
            // the main dispatcher to deliver each progress value.
            val downloaded = R2Helper.downloadObjectToFile(objectKey, outputFile) { progress ->
                if (onProgress != null) {
                    runBlocking(Dispatchers.Main) { onProgress(progress) }
                }
            }
            if (!downloaded) {
                lastDownloadError = "Couldn't download the update from the release server"
                return null
            }

            return outputFile
        }

        // Direct HTTP download with progress
        val request = Request.Builder().url(url).build()
        val response = httpClient.newCall(request).execute()

        if (!response.isSuccessful) {
            // Stash a specific reason so the caller can show the operator
            // something better than the generic "download failed".
            lastDownloadError = when (response.code) {
                403, 404 -> "Update file not found on the server (HTTP ${response.code})"
                in 500..599 -> "Update server error (HTTP ${response.code}) — try again later"
                else -> "Update server refused the download (HTTP ${response.code})"
            }
            response.close()
            return null
        }

        val totalBytes = response.body?.contentLength() ?: -1L
        var bytesRead = 0L
        // Report progress when the percentage changes or at least once a second.
        var lastReportedPct = -1
        var lastReportMs = System.currentTimeMillis()
        // Synthetic-progress fallback for servers that don't advertise a
        // Content-Length: emit a 0..94 percentage keyed off megabytes read
        // so the operator always sees movement.
        val synthMb = 1024L * 1024L

        response.body?.byteStream()?.use { input ->
            FileOutputStream(outputFile).use { output ->
                val buffer = ByteArray(65536)
                var read: Int
                while (input.read(buffer).also { read = it } != -1) {
                    output.write(buffer, 0, read)
                    bytesRead += read

                    val now = System.currentTimeMillis()
                    if (onProgress != null) {
                        val pct = if (totalBytes > 0) {
                            ((bytesRead * 99) / totalBytes).toInt().coerceIn(0, 99)
                        } else {
                            // Unknown length — one step per MiB, wrapping below 95.
                            ((bytesRead / synthMb).toInt() % 95)
                        }
                        if (pct != lastReportedPct || (now - lastReportMs) > 1_000L) {
                            lastReportedPct = pct
                            lastReportMs = now
                            withContext(Dispatchers.Main) { onProgress(pct) }
                        }
                    }
                }
            }
        }

        // Defend against server hangups: the stream can end early without
        // throwing (byteStream() returns -1 on close just as it does on a
        // clean end), so reject tiny or truncated files.
        val finalSize = outputFile.length()
        val expectedSize = totalBytes  // -1 if server didn't send Content-Length

        if (!outputFile.exists() || finalSize < 1024) {
            AdminLogCollector.error("UPDATE", "UPDATE_DOWNLOAD_FAILED",
                "Download produced no/tiny file ($finalSize bytes) — likely server hangup")
            lastDownloadError = "Download produced an empty file — server hung up"
            return null
        }
        if (expectedSize > 0 && finalSize < expectedSize) {
            AdminLogCollector.error("UPDATE", "UPDATE_DOWNLOAD_FAILED",
                "Truncated download: got $finalSize of $expectedSize bytes")
            lastDownloadError = "Download was cut off (${finalSize / (1024 * 1024)} of ${expectedSize / (1024 * 1024)} MB) — try again"
            outputFile.delete()
            return null
        }

        return outputFile
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(8192)
            var read: Int
            while (stream.read(buffer).also { read = it } != -1) {
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
