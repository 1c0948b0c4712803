/*
 * Gives the device a stable id and builds the heartbeat JSON. getDeviceId reads the stored id
 * once, or creates and stores a UUID, then serves it from memory. buildHeartbeatJson uses that id
 * and gathers the rest from shared trackers and caches. setLastError supplies the last two fields.
 */
package com.obrivio.tv.admin

import android.content.Context
import android.os.Build
import java.util.UUID
import org.json.JSONObject

/**
 * The device id used in every admin key and path (a random UUID made on first use and kept in
 * the SharedPreferences file `hudson_device_identity`), and the heartbeat payload.
 */
object DeviceIdentity {
    private const val PREFS = "hudson_device_identity"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * Set by the first getDeviceId call, so later calls never touch SharedPreferences.
     */
    @Volatile private var cachedId: String? = null
    /**
     * Nothing here clears this, so every heartbeat repeats the latest error until a newer one
     * replaces it.
     */
    @Volatile private var lastError: String? = null
    /**
     * Stays 0 until setLastError first runs, and is sent as lastErrorAt.
     */
    @Volatile private var lastErrorAtMs: Long = 0L

    /**
     * Synchronized, so two concurrent first calls cannot each create and store a different UUID.
     */
    @Synchronized
    fun getDeviceId(context: Context): String {
        cachedId?.let { return it }
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A blank stored value counts as missing. apply() saves the new UUID asynchronously while
        // the id is returned at once.
        val id = prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
        cachedId = id
        return id
    }

    /** The last playback error, reported with the next heartbeat. */
    fun setLastError(message: String) {
        lastError = message
        lastErrorAtMs = System.currentTimeMillis()
    }

    fun buildHeartbeatJson(context: Context): JSONObject {
        val ctx = context.applicationContext
        return JSONObject().apply {
            put("deviceId", getDeviceId(ctx))
            put("timestamp", java.time.Instant.now().toString())
            put("version", "11.1.8")
            put("versionCode", 11228)
            put("model", Build.MODEL)
            put("manufacturer", Build.MANUFACTURER)
            put("sdk", Build.VERSION.SDK_INT)
            put("uptimeSeconds", AppStartTime.uptimeSeconds())
            put("launchPhase", LaunchState.current())
            put("isReady", LaunchState.isReady())
            // Each runCatching makes a failing probe send its default (0, false or 0.0) instead of
            // failing the whole heartbeat.
            put("crashCount24h", runCatching { CrashTracker.countLast24h(ctx) }.getOrDefault(0))
            put("safeMode", runCatching { RecoveryGuard.isReducedMode() }.getOrDefault(false))
            put("cpuUsage", runCatching { CpuUsage.read().toDouble() }.getOrDefault(0.0))
            put("subscription", JSONObject().apply {
                // Unknown values are sent as JSON null rather than left out, so every heartbeat
                // has the same keys.
                put("status", SubscriptionCache.status ?: JSONObject.NULL)
                put("expiryDate", SubscriptionCache.expiryDate ?: JSONObject.NULL)
                put("maxConnections", SubscriptionCache.maxConnections)
                put("activeConnections", SubscriptionCache.activeConnections)
            })
            put("network", JSONObject().apply {
                put("wifiStatus", NetworkInfoCache.wifiStatus)
                put("wifiSsid", NetworkInfoCache.wifiSsid ?: JSONObject.NULL)
                put("ipAddress", NetworkInfoCache.ipAddress ?: JSONObject.NULL)
                put("externalIp", NetworkInfoCache.externalIp ?: JSONObject.NULL)
                put("ispName", NetworkInfoCache.ispName ?: JSONObject.NULL)
            })
            put("playback", JSONObject().apply {
                put("stream", PlaybackTracker.currentStream ?: JSONObject.NULL)
                put("contentType", PlaybackTracker.currentContentType ?: JSONObject.NULL)
                put("bitrate", PlaybackTracker.bitrate)
                put("codec", PlaybackTracker.codec ?: JSONObject.NULL)
                // Joins width and height, e.g. 1920x1080. After onStreamStopped both are 0, so
                // this reads 0x0.
                put("resolution", "${PlaybackTracker.width}x${PlaybackTracker.height}")
                put("bufferAheadMs", PlaybackTracker.bufferAheadMs)
            })
            // counts() returns a HashMap copy, so the heartbeat holds a snapshot of the failure
            // counts.
            put("streamErrors", JSONObject(StreamErrorKinds.counts()))
            put("lastError", lastError ?: JSONObject.NULL)
            put("lastErrorAt", lastErrorAtMs)
        }
    }
}
