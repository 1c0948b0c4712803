package com.obrivio.tv.admin

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.obrivio.tv.data.NotificationSources
import com.obrivio.tv.ui.remote.AdminChatNotification
import com.obrivio.tv.ui.remote.InternalLogBuffer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat sync between the TV app and the admin dashboard via R2.
 *
 * Shape:
 * {
 *   "messages": [
 *     { "id": "<uuid>", "timestamp": "<ISO>", "sender": "ADMIN"|"DEVICE", "text": "...", "isRead": false }
 *   ],
 *   "lastUpdated": "<ISO>"
 * }
 *
 * Unread count = messages where sender == "ADMIN" && !isRead
 */
object AdminChatManager {

    private const val PREF_NAME = "hudson_admin_chat"
    private const val KEY_CACHED_JSON = "cached_messages_json"
    private const val KEY_UNREAD_COUNT = "unread_count"
    private const val KEY_LAST_NOTIFIED_ID = "last_notified_msg_id"

    data class ChatMessage(
        val id: String,
        val timestamp: String,
        val sender: String,   // "ADMIN" or "DEVICE"
        val text: String,
        val isRead: Boolean,
        val pending: Boolean = false,
        val failed: Boolean = false
    )

    // ── Fetch & parse ─────────────────────────────────────────────────────────

    /** Fetches messages from R2 (or returns local cache if unreachable); empty when not configured. */
    fun fetchMessages(context: Context): List<ChatMessage> {
        if (!AdminConfig.isEnabled()) return emptyList()
        val deviceId = DeviceIdentity.getDeviceId(context)
        val key = AdminConfig.messagesKey(deviceId)
        val json = R2Helper.getObject(key)

        /**
         * A missing or unreachable object leaves the stored unread count unchanged and serves the
         * last cached JSON.
         */
        if (json == null || json.isBlank()) {
            InternalLogBuffer.log("CHAT", "Messages not on R2 (or unreachable) — using local cache")
            return loadCached(context)
        }

        /**
         * parseMessages returns an empty list on malformed JSON instead of throwing, so that JSON
         * is cached with unread 0 and getOrElse does not fall back.
         */
        return runCatching {
            val msgs = parseMessages(json)
            // Stored so getUnreadCount and hasUnreadMessages can answer without a network call.
            val unread = msgs.count { it.sender == "ADMIN" && !it.isRead }
            // Persist raw JSON so we can serve from cache later
            prefs(context).edit()
                .putString(KEY_CACHED_JSON, json)
                .putInt(KEY_UNREAD_COUNT, unread)
                .apply()
            InternalLogBuffer.log("CHAT", "Fetched ${msgs.size} message(s), $unread unread")
            msgs
        }.getOrElse { e ->
            InternalLogBuffer.log("CHAT", "Parse error — falling back to cache: ${e.message}")
            loadCached(context)
        }
    }

    // ── Send ──────────────────────────────────────────────────────────────────

    /** Appends a DEVICE message to R2. Returns true on success. */
    fun sendMessage(context: Context, text: String): Boolean {
        if (!AdminConfig.isEnabled()) return false
        if (text.isBlank()) return false
        val deviceId = DeviceIdentity.getDeviceId(context)
        // This is read-modify-write; if fetch fell back to the cache, the uploaded list is built
        // from cached messages.
        val msgs = fetchMessages(context).toMutableList()
        msgs.add(
            ChatMessage(
                id = UUID.randomUUID().toString(),
                timestamp = isoNow(),
                sender = "DEVICE",
                text = text.trim(),
                isRead = false
            )
        )
        val json = buildJson(msgs)
        val ok = R2Helper.putObject(AdminConfig.messagesKey(deviceId), json)
        if (ok) {
            prefs(context).edit().putString(KEY_CACHED_JSON, json).apply()
            InternalLogBuffer.log("CHAT", "Sent: \"${text.take(80)}\"")
        } else {
            InternalLogBuffer.log("CHAT", "Send failed — R2 PUT returned error")
        }
        return ok
    }

    // ── Mark all as read ──────────────────────────────────────────────────────

    fun markAllRead(context: Context): Boolean {
        // Disabled admin means nothing to mark, so it reports success.
        if (!AdminConfig.isEnabled()) return true
        val msgs = fetchMessages(context)
        if (msgs.none { it.sender == "ADMIN" && !it.isRead }) return true  // nothing to do
        val updated = msgs.map {
            if (it.sender == "ADMIN" && !it.isRead) it.copy(isRead = true) else it
        }
        val json = buildJson(updated)
        val deviceId = DeviceIdentity.getDeviceId(context)
        val ok = R2Helper.putObject(AdminConfig.messagesKey(deviceId), json)
        if (ok) {
            // Clear last-notified ID so the next incoming message is treated as new
            prefs(context).edit()
                .putString(KEY_CACHED_JSON, json)
                .putInt(KEY_UNREAD_COUNT, 0)
                .putString(KEY_LAST_NOTIFIED_ID, "")
                .remove("last_notified_unread")
                .apply()
            InternalLogBuffer.log("CHAT", "All messages marked as read")
        }
        return ok
    }

    // ── Unread query (no network) ─────────────────────────────────────────────

    fun getUnreadCount(context: Context): Int =
        prefs(context).getInt(KEY_UNREAD_COUNT, 0)

    fun hasUnreadMessages(context: Context): Boolean =
        getUnreadCount(context) > 0

    /** Returns latest items from local cache without a network call. */
    fun getCachedMessages(context: Context): List<ChatMessage> =
        loadCached(context)

    // ── Notification polling ──────────────────────────────────────────────────

    /**
     * Only runs when the heartbeat reports that the R2 messages fallback is active.
     */
    fun pollForNewMessages(context: Context) {
        if (!AdminConfig.isEnabled()) return
        // Polling is skipped unless the heartbeat reports the R2 messages fallback as active.
        if (!AdminHeartbeat.shouldR2MessagesFallback()) return
        runCatching {
            val msgs = fetchMessages(context)
            val unread = msgs.filter { it.sender == "ADMIN" && !it.isRead }
            val unreadCount = unread.size
            // Latest means last in stored list order, since sends append to the end.
            val latestId = unread.lastOrNull()?.id ?: ""

            val prefsRef = prefs(context)
            val lastNotifiedId = prefsRef.getString(KEY_LAST_NOTIFIED_ID, "") ?: ""

            Log.d("ADMIN_CHAT_POLL", "poll: unread=$unreadCount latestId=${latestId.take(8)} prevId=${lastNotifiedId.take(8)}")

            // Notifies once per newest unread id; a repeat poll with the same newest id stays
            // silent.
            if (unreadCount > 0 && latestId != lastNotifiedId) {
                // New message received — play sound, show banner, fire notification
                prefsRef.edit().putString(KEY_LAST_NOTIFIED_ID, latestId).apply()
                val preview = unread.last().text
                Log.d("ADMIN_CHAT_POLL", "NOTIFY — new message: \"${preview.take(60)}\"")
                playNotificationSound()
                AdminChatNotification.notify(context, preview, unreadCount)
                // Also record the message with the notification sources, keyed on its id
                NotificationSources.messageFromHudson(context, latestId, preview)
            } else if (unreadCount == 0 && lastNotifiedId.isNotEmpty()) {
                // Messages read — clear tracking so next message notifies fresh
                prefsRef.edit().putString(KEY_LAST_NOTIFIED_ID, "").apply()
            } else {
                Log.d("ADMIN_CHAT_POLL", "no new messages (unread=$unreadCount)")
            }
        }.onFailure { e ->
            Log.e("ADMIN_CHAT_POLL", "poll error: ${e.message}", e)
        }
    }

    private fun playNotificationSound() {
        runCatching {
            // TONE_PROP_BEEP = 24, duration 300ms
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tg.startTone(ToneGenerator.TONE_PROP_BEEP, 300)
            // Released after 500 ms, after the 300 ms tone ends; any ToneGenerator failure is
            // swallowed so polling carries on.
            Handler(Looper.getMainLooper()).postDelayed({ runCatching { tg.release() } }, 500)
        }
    }

    // ── JSON helpers ──────────────────────────────────────────────────────────

    fun parseMessages(json: String): List<ChatMessage> = runCatching {
        val root = JSONObject(json)
        // A missing or non-array "messages" field yields an empty list, as does any parse error.
        val arr = root.optJSONArray("messages") ?: return@runCatching emptyList()
        buildList {
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                add(
                    ChatMessage(
                        id = o.optString("id", UUID.randomUUID().toString()),
                        timestamp = o.optString("timestamp", ""),
                        sender = o.optString("sender", "ADMIN"),
                        text = o.optString("text", ""),
                        isRead = o.optBoolean("isRead", false)
                    )
                )
            }
        }
    }.getOrDefault(emptyList())

    /**
     * pending and failed are not written, so they reset to false after a round trip; lastUpdated
     * is rewritten on every build.
     */
    fun buildJson(messages: List<ChatMessage>): String {
        val arr = JSONArray()
        messages.forEach { msg ->
            arr.put(
                JSONObject().apply {
                    put("id", msg.id)
                    put("timestamp", msg.timestamp)
                    put("sender", msg.sender)
                    put("text", msg.text)
                    put("isRead", msg.isRead)
                }
            )
        }
        return JSONObject()
            .put("messages", arr)
            .put("lastUpdated", isoNow())
            .toString(2)
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun loadCached(context: Context): List<ChatMessage> {
        val json = prefs(context).getString(KEY_CACHED_JSON, null) ?: return emptyList()
        return parseMessages(json)
    }

    /**
     * Uses the application context so any Context passed in reaches the same prefs file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; output is UTC to the
     * second with a literal Z.
     */
    private fun isoNow(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return fmt.format(Date())
    }
}
