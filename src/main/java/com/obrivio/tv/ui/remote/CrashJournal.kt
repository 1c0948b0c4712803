/*
 * Records uncaught crashes as JSON files under the app's files directory, lists them, packs them
 * into a size-capped zip export and uploads pending ones through R2Helper. install() chains a
 * handler that calls captureUncaught(), which writes one file per crash and then trims the folder
 * with rotateCrashes(). Every reader goes through crashFiles(), which only sees names ending in
 * ".json". Once a file is uploaded it gets a ".sent" suffix, so the listing, export, rotation and
 * later uploads all stop seeing it.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.os.Build
import android.util.Log
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.LivePlaybackManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

internal object CrashJournal {
    private const val TAG = "CrashJournal"

    /** Limits for stored crash files, by count and by total size. */
    private const val CRASH_MAX_FILES = 24
    private const val CRASH_MAX_BYTES = 24L * 1024L * 1024L

    /** Hard cap for on-device zip export payload (LAN stability). */
    private const val EXPORT_TARGET_BYTES = 4L * 1024L * 1024L
    private const val EXPORT_LOG_LIMIT = 1200

    /**
     * Set on the first install() call so later calls return early instead of wrapping the handler
     * again.
     */
    @Volatile private var installed = false

    fun install(context: Context) {
        if (installed) return
        installed = true
        val appContext = context.applicationContext
        // The earlier handler is kept and called after capture, so whatever it does for the crash
        // still happens.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                captureUncaught(appContext, thread, throwable)
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to capture uncaught crash", t)
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Returns the newest crash files as summaries; the limit is clamped, so 0 gives 1 and 1000
     * gives 500.
     */
    fun listCrashesJson(
        context: Context,
        limit: Int = 50,
    ): JSONObject {
        val files =
            crashFiles(context)
                .sortedByDescending { it.lastModified() }
                .take(limit.coerceIn(1, 500))
        val items = JSONArray()
        files.forEach { file ->
            val raw = runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull() ?: return@forEach
            items.put(
                JSONObject().apply {
                    put("file", file.name)
                    put("size", file.length())
                    // Falls back to the file's modification time when the payload has no
                    // timestamp.
                    put("timestamp", raw.optLong("timestamp", file.lastModified()))
                    put("thread", raw.optString("thread"))
                    put("exceptionClass", raw.optJSONObject("exception")?.optString("class"))
                    put("message", raw.optJSONObject("exception")?.optString("message"))
                },
            )
        }
        return JSONObject().apply {
            put("ok", true)
            put("count", items.length())
            put("items", items)
        }
    }

    /**
     * Builds the whole zip in memory; persistent logs are added before crashes, so logs use up the
     * shared size budget first.
     */
    fun buildExportZip(context: Context): ByteArray {
        val appContext = context.applicationContext
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val meta =
                JSONObject().apply {
                    put("generatedAtMs", System.currentTimeMillis())
                    put("appVersionName", "11.1.8")
                    put("appVersionCode", 11228)
                    put("device", Build.MODEL)
                    put("manufacturer", Build.MANUFACTURER)
                    put("sdk", Build.VERSION.SDK_INT)
                }
            putEntry(zip, "manifest.json", meta.toString(2))

            val logsSnapshot =
                JSONObject().apply {
                    put("config", InternalLogBuffer.configJson())
                    put("events", InternalLogBuffer.asJsonArray(EXPORT_LOG_LIMIT))
                }
            putEntry(zip, "logs/ring_snapshot.json", logsSnapshot.toString(2))

            // The budget counts string characters of the compact JSON, not the UTF-8 bytes of the
            // indented entries written to the zip.
            var used = meta.toString().length + logsSnapshot.toString().length
            val logFiles = InternalLogBuffer.persistentLogFiles().sortedByDescending { it.lastModified() }
            for (f in logFiles) {
                // The check runs before each file is added, so the last file can go past the cap:
                // at 3.9 MB used, a 1 MB file is still added and the next loop stops.
                if (used >= EXPORT_TARGET_BYTES) break
                // An unreadable file still gets a zip entry, but it is empty.
                val body = runCatching { f.readText(Charsets.UTF_8) }.getOrDefault("")
                used += body.length
                putEntry(zip, "logs/persistent/${f.name}", body)
            }

            val crashFiles = crashFiles(appContext).sortedByDescending { it.lastModified() }
            for (f in crashFiles) {
                if (used >= EXPORT_TARGET_BYTES) break
                val body = runCatching { f.readText(Charsets.UTF_8) }.getOrDefault("")
                used += body.length
                putEntry(zip, "crashes/${f.name}", body)
            }
            // Written after both loops whatever the budget, so the export always ends with this
            // entry.
            putEntry(
                zip,
                "manifest_limits.json",
                JSONObject()
                    .put("targetBytes", EXPORT_TARGET_BYTES)
                    .put("note", "Export is size-capped for LAN stability.")
                    .toString(2),
            )
        }
        return out.toByteArray()
    }

    /**
     * Best-effort: ship pending crash JSON files to R2 at
     * diagnostics/crashes/{deviceId}/{fileName}.
     *
     * Successfully shipped files are renamed with a ".sent" suffix.
     */
    fun uploadPendingCrashes(context: Context) {
        // runCatching is inline, so the return on an empty list leaves the whole method; any other
        // error is logged in onFailure.
        runCatching {
            val appContext = context.applicationContext
            val pending =
                crashFiles(appContext)
                    .sortedByDescending { it.lastModified() }
                    .take(12)
            if (pending.isEmpty()) return
            val deviceId = DeviceIdentity.getDeviceId(appContext)
            pending.forEach { file ->
                val body =
                    runCatching { file.readText(Charsets.UTF_8) }
                        .getOrNull()
                        ?: return@forEach
                val key = "diagnostics/crashes/$deviceId/${file.name}"
                val uploaded =
                    runCatching { R2Helper.putObject(key, body) }
                        .getOrDefault(false)
                // A failed or throwing upload leaves the file as it is, so it is tried again on a
                // later call.
                if (uploaded) {
                    // The ".sent" name no longer ends in ".json", so crashFiles() drops it from
                    // every later listing, export and rotation.
                    runCatching { file.renameTo(File(file.parentFile, "${file.name}.sent")) }
                    Log.i(TAG, "Shipped crash to R2: $key")
                }
            }
        }.onFailure { t ->
            Log.w(TAG, "uploadPendingCrashes failed", t)
        }
    }

    /**
     * Runs on the crashing thread inside the default handler, before the earlier handler is
     * called.
     */
    private fun captureUncaught(
        context: Context,
        thread: Thread,
        throwable: Throwable,
    ) {
        InternalLogBuffer.log("CRASH", "Uncaught exception captured thread=${thread.name}", throwable)
        // The state may be null; each playback field then gets an empty string, false or 0.
        val state = RemoteCatalogStore.state
        val prefs = AppPreferences.get(context)
        val payload =
            JSONObject().apply {
                put("timestamp", System.currentTimeMillis())
                put("thread", thread.name)
                put(
                    "exception",
                    JSONObject().apply {
                        put("class", throwable.javaClass.name)
                        put("message", throwable.message ?: "")
                        put("stacktrace", Log.getStackTraceString(throwable))
                    },
                )
                put(
                    "app",
                    JSONObject().apply {
                        put("versionName", "11.1.8")
                        put("versionCode", 11228)
                        put("packageName", "com.obrivio.tv")
                    },
                )
                put(
                    "device",
                    JSONObject().apply {
                        put("manufacturer", Build.MANUFACTURER)
                        put("brand", Build.BRAND)
                        put("model", Build.MODEL)
                        put("sdk", Build.VERSION.SDK_INT)
                        put("release", Build.VERSION.RELEASE ?: "")
                    },
                )
                put(
                    "playbackState",
                    JSONObject().apply {
                        put("channelId", state?.channelId ?: "")
                        put("playbackMode", state?.playbackMode ?: "")
                        put("title", state?.title ?: "")
                        put("isPlaying", state?.isPlaying ?: false)
                        put("updatedAtMs", state?.updatedAtMs ?: 0L)
                        put("liveOffsetMode", if (LivePlaybackManager.isTimeshiftActive()) "timeshift" else "live")
                        put(
                            "bufferStats",
                            JSONObject().apply {
                                put("timeshiftEnabled", LivePlaybackManager.isTimeshiftEnabled())
                                put("timeshiftActive", LivePlaybackManager.isTimeshiftActive())
                                put("timeshiftAvailableMs", LivePlaybackManager.currentTimeshiftAvailableMs())
                                put("timeshiftSpeed", LivePlaybackManager.currentTimeshiftSpeed().toDouble())
                                put("timeshiftChannelKey", LivePlaybackManager.currentTimeshiftChannelKey() ?: "")
                            },
                        )
                        put("watchdogLevel", prefs.playbackWatchdogLevel)
                    },
                )
                put("ringSnapshot", InternalLogBuffer.snapshotForCrash(limit = 400))
            }

        val dir = File(context.filesDir, "diagnostics/crashes").apply { mkdirs() }
        // The name comes from the current time in milliseconds.
        val file = File(dir, "crash_${System.currentTimeMillis()}.json")
        file.writeText(payload.toString(2), Charsets.UTF_8)
        // Rotation runs after the write, so the new file counts toward both limits.
        rotateCrashes(context)
    }

    /**
     * Trims the folder in two passes: first by file count, then by total size, removing the oldest
     * files first.
     */
    private fun rotateCrashes(context: Context) {
        val files =
            crashFiles(context)
                .sortedByDescending { it.lastModified() }

        // Count-based rotation
        files.drop(CRASH_MAX_FILES).forEach { runCatching { it.delete() } }

        // Byte-based rotation
        val remaining = crashFiles(context).sortedByDescending { it.lastModified() }
        var total = remaining.sumOf { it.length() }
        if (total > CRASH_MAX_BYTES) {
            // Goes from oldest to newest; with 26 MB in total and a 3 MB oldest file, one deletion
            // brings the total to 23 MB and the return stops the loop. If older files are not
            // enough, the newest crash file can be deleted too.
            remaining.reversed().forEach { f ->
                if (total <= CRASH_MAX_BYTES) return
                // The total goes down even if the delete fails, so the loop cannot spin on a file
                // it could not remove.
                total -= f.length()
                runCatching { f.delete() }
            }
        }
    }

    private fun crashFiles(context: Context): List<File> {
        val dir = File(context.applicationContext.filesDir, "diagnostics/crashes")
        if (!dir.exists()) return emptyList()
        // The suffix check is case-sensitive; a missing folder or a null listing gives an empty
        // list.
        return dir.listFiles()?.filter { it.isFile && it.name.endsWith(".json", ignoreCase = false) } ?: emptyList()
    }

    /**
     * Writes one complete UTF-8 entry per call; ZipOutputStream rejects a name that was already
     * added.
     */
    private fun putEntry(
        zip: ZipOutputStream,
        name: String,
        utf8: String,
    ) {
        val bytes = utf8.toByteArray(Charsets.UTF_8)
        zip.putNextEntry(ZipEntry(name))
        zip.write(bytes)
        zip.closeEntry()
    }
}
