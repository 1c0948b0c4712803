package com.obrivio.tv.admin

import android.content.Context
import com.obrivio.tv.ui.remote.InternalLogBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Structured admin-facing log collector.
 *
 * Differs from InternalLogBuffer (technical diagnostic logs) in that every
 * entry here carries:
 *   - level    (ERROR | WARN | INFO)
 *   - category (upper-cased on entry)
 *   - code     (machine-readable string, see the constants below)
 *   - context  (optional Map<String,String> — channelId, errorCode, etc.)
 *
 * The collector obeys AdminConfig.isEnabled(); when the kill-switch is off,
 * log() is a no-op so the buffer never grows when the admin feature is dark.
 *
 * Buffer holds at most 300 entries; the oldest are dropped first.
 *
 * Shipping: shipNow() writes the buffer to R2 under AdminConfig.logKey()
 * and clears the local buffer once the upload succeeded.
 */
object AdminLogCollector {

    // ── Machine-readable code vocabulary ─────────────────────────────────────
    // Callers should use these constants so codes are grep-able and consistent.
    const val AUTH_INVALID_CREDENTIALS  = "AUTH_INVALID_CREDENTIALS"
    const val AUTH_EXPIRED              = "AUTH_EXPIRED"
    const val AUTH_MAX_CONNECTIONS      = "AUTH_MAX_CONNECTIONS"
    const val AUTH_SUCCESS              = "AUTH_SUCCESS"

    const val CREDENTIALS_UPDATED       = "CREDENTIALS_UPDATED"

    const val PLAYBACK_FAILED_TIMEOUT   = "PLAYBACK_FAILED_TIMEOUT"

    const val STREAM_404                = "STREAM_404"
    const val STREAM_TIMEOUT            = "STREAM_TIMEOUT"
    const val STREAM_CODEC              = "STREAM_CODEC"
    const val STREAM_STARTED            = "STREAM_STARTED"
    const val STREAM_STOPPED            = "STREAM_STOPPED"
    const val STREAM_BUFFER_UNDERRUN    = "STREAM_BUFFER_UNDERRUN"
    const val STREAM_SOURCE_UNAVAILABLE = "STREAM_SOURCE_UNAVAILABLE"
    // HTTP 5xx from the upstream provider.
    const val STREAM_PROVIDER_5XX       = "STREAM_PROVIDER_5XX"
    const val STREAM_CONN_DROPPED       = "STREAM_CONN_DROPPED"

    const val APP_CRASHED               = "APP_CRASHED"
    const val APP_STARTED               = "APP_STARTED"
    const val APP_BACKGROUNDED          = "APP_BACKGROUNDED"

    const val SYSTEM_LOW_MEMORY         = "SYSTEM_LOW_MEMORY"
    const val SYSTEM_LOW_STORAGE        = "SYSTEM_LOW_STORAGE"

    const val COMMAND_RECEIVED          = "COMMAND_RECEIVED"
    const val COMMAND_EXECUTED          = "COMMAND_EXECUTED"

    const val NETWORK_TIMEOUT           = "NETWORK_TIMEOUT"
    const val NETWORK_SSL_ERROR         = "NETWORK_SSL_ERROR"
    const val NETWORK_DNS_FAILURE       = "NETWORK_DNS_FAILURE"

    const val CODEC_UNSUPPORTED         = "CODEC_UNSUPPORTED"

    const val UPDATE_SUCCESS            = "UPDATE_SUCCESS"
    const val UPDATE_INSTALL_FAILED     = "UPDATE_INSTALL_FAILED"
    const val UPDATE_DOWNLOAD_FAILED    = "UPDATE_DOWNLOAD_FAILED"

    // ── Buffer ────────────────────────────────────────────────────────────────
    private const val MAX_EVENTS = 300
    private val queue = LinkedList<LogEvent>()
    private val lock = Any()

    private data class LogEvent(
        val timestamp: String,          // ISO-8601 UTC
        val level: String,
        val category: String,
        val code: String,
        val message: String,
        val context: Map<String, String>
    )

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Main entry point.  Obeys AdminConfig.isEnabled() — no-op when off.
     * [context] is optional; include channelId, errorCode, streamSlug, etc.
     */
    fun log(
        level: String,
        category: String,
        code: String,
        message: String,
        context: Map<String, String> = emptyMap()
    ) {
        if (!AdminConfig.isEnabled()) return
        // The timestamp is taken before the lock, so queue order can differ from timestamp order
        // between threads. It only has one-second resolution.
        val ts = isoUtcNow()
        // Only level and category are upper-cased; code, message and context are stored exactly as
        // given.
        val event = LogEvent(ts, level.uppercase(), category.uppercase(), code, message, context)
        synchronized(lock) {
            // With MAX_EVENTS at 300, the 301st call evicts the oldest entry first, so the size
            // never exceeds 300.
            while (queue.size >= MAX_EVENTS) queue.removeFirst()
            queue.addLast(event)
        }
        // Also push a compact line to InternalLogBuffer so the existing dev-pane
        // still shows the event even without opening a separate tab.
        InternalLogBuffer.log(
            "[$category]",
            "[$level] $code — $message"
        )
    }

    // Convenience shorthands
    fun error(category: String, code: String, message: String, context: Map<String, String> = emptyMap()) =
        log("ERROR", category, code, message, context)

    fun warn(category: String, code: String, message: String, context: Map<String, String> = emptyMap()) =
        log("WARN", category, code, message, context)

    fun info(category: String, code: String, message: String, context: Map<String, String> = emptyMap()) =
        log("INFO", category, code, message, context)

    fun size(): Int = synchronized(lock) { queue.size }

    /**
     * Snapshot the buffer and return a JSON summary payload ready for R2 upload.
     * If [clearAfter] is true (default) the buffer is emptied.
     *
     * Shape:
     * { deviceId, events: [ { timestamp, level, category, code, message, context } ] }
     */
    fun flush(deviceId: String, clearAfter: Boolean = true): JSONObject {
        val snapshot: List<LogEvent>
        synchronized(lock) {
            // The copy is made under the lock and the JSON is built outside it, so callers of
            // log() are not held up by serialization.
            snapshot = queue.toList()
            if (clearAfter) queue.clear()
        }
        val eventsArray = JSONArray()
        snapshot.forEach { e ->
            val ctxObj = JSONObject()
            e.context.forEach { (k, v) -> ctxObj.put(k, v) }
            val evObj = JSONObject()
            evObj.put("timestamp", e.timestamp)
            evObj.put("level",     e.level)
            evObj.put("category",  e.category)
            evObj.put("code",      e.code)
            evObj.put("message",   e.message)
            evObj.put("context",   ctxObj)
            eventsArray.put(evObj)
        }
        return JSONObject().apply {
            put("deviceId", deviceId)
            put("events",   eventsArray)
        }
    }

    /**
     * Return the most recent [count] ERROR-level events as JSON.
     * Always returns something (empty array when buffer is empty) — never null.
     */
    fun getRecentErrors(count: Int): JSONArray {
        val recent = synchronized(lock) {
            // Matching relies on log() upper-casing the level, so error("x", ...) and log("error",
            // ...) both count. A count above the number of errors returns them all, zero returns
            // an empty array, and a negative count makes takeLast throw.
            queue.filter { it.level == "ERROR" }.takeLast(count)
        }
        val arr = JSONArray()
        recent.forEach { e ->
            arr.put(JSONObject().apply {
                put("timestamp", e.timestamp)
                put("code",      e.code)
                put("category",  e.category)
                put("message",   e.message)
            })
        }
        return arr
    }

    /**
     * Ship the current buffer to R2 under AdminConfig.logKey(deviceId, timestamp).
     * No-op when kill-switch is off or the buffer is empty.
     */
    fun shipNow(context: Context) {
        if (!AdminConfig.isEnabled() || size() == 0) return
        val deviceId  = DeviceIdentity.getDeviceId(context)
        // Colons are swapped for dashes before the time goes into the key, so "T12:34:56Z" becomes
        // "T12-34-56Z".
        val iso       = isoUtcNow().replace(":", "-")   // safe for R2 key
        val key       = AdminConfig.logKey(deviceId, iso)
        // The buffer is kept while the upload runs, so a failed put leaves every event in place
        // for the next shipNow() call.
        val shipped   = synchronized(lock) { queue.toList() }
        val payload   = flush(deviceId, clearAfter = false)
        val ok        = R2Helper.putObject(key, payload.toString())
        if (ok) {
            // Shipped events are removed only after R2Helper.putObject() reports success; a false
            // result clears nothing, and events logged during the upload stay for the next call.
            synchronized(lock) { queue.removeAll { e -> shipped.any { it === e } } }
            InternalLogBuffer.log(
                "ADMIN_LOG",
                "Shipped ${payload.getJSONArray("events").length()} events → R2"
            )
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private fun isoUtcNow(): String {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe and
        // log() can run on several threads.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).also {
            it.timeZone = TimeZone.getTimeZone("UTC")
        }
        return fmt.format(Date())
    }
}
