package com.obrivio.tv.admin

import android.content.Context
import android.os.Build
import android.util.Log

import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.ui.WatchdogTelemetry
import com.obrivio.tv.ui.remote.InternalLogBuffer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * TelemetryUploader
 *
 * Once per 20 hours (or on first launch), writes a daily JSON telemetry
 * summary file to:
 *   users/{deviceId}/telemetry/{yyyy-MM-dd}.json
 *
 * On success, resets local TelemetryCounters to zero.
 *
 * Guard: the launch-time upload only runs if AdminConfig.isEnabled().
 * Silent. Non-blocking. No UI.
 */
object TelemetryUploader {

    private const val TAG = "TelemetryUploader"
    private const val PREFS = "hudson_telemetry_uploader_v1"
    private const val KEY_LAST_UPLOAD_MS = "last_upload_at_ms"

    /** Upload at most once every 20 hours. */
    private const val UPLOAD_INTERVAL_MS = 20L * 60L * 60L * 1000L

    /**
     * SupervisorJob keeps one failed upload from cancelling the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Uses the UTC day, so the file name follows UTC, not the device's local date.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Checks if it's time to upload; if so, fires in the background.
     * All R2 I/O is on IO dispatcher - never on main thread.
     */
    fun maybeUploadOnLaunch(context: Context) {
        if (!AdminConfig.isEnabled()) return

        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastUploadMs = prefs.getLong(KEY_LAST_UPLOAD_MS, 0L)
        val nowMs = System.currentTimeMillis()

        // 0 means never uploaded. Otherwise at least 72,000,000 ms (20 h) must pass. If the clock
        // moves backwards, the difference goes negative and the upload waits.
        val shouldUpload = lastUploadMs <= 0L ||
                (nowMs - lastUploadMs) >= UPLOAD_INTERVAL_MS

        if (!shouldUpload) return

        scope.launch {
            uploadNow(appContext)
        }
    }

    /**
     * Force an immediate upload, bypassing the 20h interval guard.
     * The upload runs in the background on the IO dispatcher.
     */
    fun forceUpload(context: Context) {
        // Skips both AdminConfig.isEnabled() and the interval check. The device-id check in
        // uploadNow still applies.
        scope.launch {
            uploadNow(context.applicationContext)
        }
    }

    // -------------------------------------------------------------------------
    // Internal
    // -------------------------------------------------------------------------

    private fun uploadNow(ctx: Context) {
        // Guard: deviceId must be populated before we write to storage
        val deviceId = DeviceIdentity.getDeviceId(ctx)
        // Nothing is stamped here, so the next launch tries again.
        if (deviceId.isBlank()) {
            log("skip — no device id yet")
            return
        }

        val nowMs = System.currentTimeMillis()
        val dateStr = synchronized(dateFmt) { dateFmt.format(Date(nowMs)) }
        // Every upload on the same UTC day writes to this same path, so the last one replaces the
        // earlier ones.
        val path = "users/$deviceId/telemetry/$dateStr.json"

        val payload = buildPayload(ctx, nowMs)
        val body = payload.toString()

        // A thrown exception counts as a failure, just like a false result.
        val ok = runCatching { R2Helper.putObject(path, body) }.getOrDefault(false)
        // The timestamp and the counter reset happen only after a successful put. On failure,
        // counters keep accumulating for the next attempt.
        if (ok) {
            // length() counts top-level payload keys, not individual counters.
            log("upload OK ($path, ${payload.length()} fields)")
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_UPLOAD_MS, nowMs)
                .apply()
            TelemetryCounters.resetAll(ctx)
        } else {
            log("upload FAILED ($path) — will retry next launch")
        }
    }

    private fun buildPayload(ctx: Context, nowMs: Long): JSONObject {
        val counters = TelemetryCounters.snapshot(ctx)

        // Grab watchdog ring state for stall timing hint
        val watchdogEvents = WatchdogTelemetry.snapshotNewestFirst()
        // The list is newest first, so firstOrNull finds the most recent event of each kind.
        val lastStallEvent = watchdogEvents.firstOrNull { it.kind == WatchdogTelemetry.Kind.STALL_DETECTED }
        val lastRetuneEvent = watchdogEvents.firstOrNull { it.kind == WatchdogTelemetry.Kind.RETUNE }

        return JSONObject().apply {
            put("schema", "telemetry_summary/v1")
            put("uploadedAt", nowMs)
            put("date", synchronized(dateFmt) { dateFmt.format(Date(nowMs)) })

            // Device identity
            put("deviceId", DeviceIdentity.getDeviceId(ctx))
            put("appVersion", "11.1.8")
            put("appBuildCode", 11228)
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("androidApi", Build.VERSION.SDK_INT)
            put("totalRamMb", DeviceProfileRegistry.current(ctx).totalRamMb)
            put("isLowEnd", DeviceProfileRegistry.current(ctx).isLowEndHardware)

            // Counter snapshot
            val countersJson = JSONObject()
            for ((k, v) in counters) {
                countersJson.put(k, v)
            }
            put("counters", countersJson)

            // Watchdog timing
            put("lastStallAgoMs", if (lastStallEvent != null) nowMs - lastStallEvent.timestampMs else -1L)
            put("lastRetuneAgoMs", if (lastRetuneEvent != null) nowMs - lastRetuneEvent.timestampMs else -1L)
            put("watchdogEventsInBuffer", watchdogEvents.size)

            // App uptime (seconds since process start)
            put("uptimeSeconds", AppStartTime.uptimeSeconds())
        }
    }

    private fun log(msg: String) {
        Log.i(TAG, msg)
        InternalLogBuffer.log("TELEMETRY", msg)
    }
}
