/*
 * Stores the device-to-device chat log as one JSON array string in a private shared-preferences
 * file. appendMessage reads the whole list, adds the new message, sorts by timestamp, keeps the
 * newest 240 and writes it back. listConversation reads the same list and keeps only messages
 * between one pair of devices. asJson sets the field names that saveMessages writes and
 * loadMessages parses, so the three must stay in step. Every call rereads storage, and nothing is
 * cached in memory.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Persists remote chat history in shared preferences, keeping only the newest messages.
 */
object RemoteChatStore {
    private const val PREFS = "hudson_remote_chat_v1"
    private const val KEY_MESSAGES = "messages_json"
    private const val MAX_MESSAGES = 240

    fun appendMessage(
        context: Context,
        fromDeviceId: String,
        fromDeviceName: String,
        toDeviceId: String,
        toDeviceName: String,
        text: String,
        timestampMs: Long = System.currentTimeMillis(),
        id: String = UUID.randomUUID().toString()
    ): RemoteChatMessage {
        // Text is trimmed first and then cut to its first 300 characters, so a 350-character
        // message keeps characters 0 to 299 of the trimmed string.
        val cleaned = text.trim().take(300)
        val msg = RemoteChatMessage(
            id = id,
            timestampMs = timestampMs,
            fromDeviceId = fromDeviceId.trim(),
            fromDeviceName = fromDeviceName.trim(),
            toDeviceId = toDeviceId.trim(),
            toDeviceName = toDeviceName.trim(),
            text = cleaned
        )
        val list = loadMessages(context).toMutableList()
        list.add(msg)
        // Sorting before takeLast drops the message with the oldest timestamp, not the oldest
        // insertion. With 240 stored, a new message whose supplied timestamp is older than all of
        // them is dropped at once.
        val trimmed = list.sortedBy { it.timestampMs }.takeLast(MAX_MESSAGES)
        saveMessages(context, trimmed)
        return msg
    }

    fun listConversation(
        context: Context,
        localDeviceId: String,
        peerDeviceId: String,
        sinceMsExclusive: Long = 0L
    ): List<RemoteChatMessage> {
        val local = localDeviceId.trim()
        val peer = peerDeviceId.trim()
        // Blank ids on either side match no conversation, so an empty list is returned without
        // reading storage.
        if (local.isBlank() || peer.isBlank()) return emptyList()
        return loadMessages(context)
            .asSequence()
            .filter { msg ->
                val between =
                    (msg.fromDeviceId == peer && msg.toDeviceId == local) ||
                        (msg.fromDeviceId == local && msg.toDeviceId == peer)
                // The comparison is strict, so passing the timestamp of the last message seen
                // returns only later ones. Any other message with that exact millisecond is
                // skipped too.
                between && msg.timestampMs > sinceMsExclusive
            }
            .sortedBy { it.timestampMs }
            .toList()
    }

    fun asJson(message: RemoteChatMessage): JSONObject {
        return JSONObject().apply {
            put("id", message.id)
            put("timestampMs", message.timestampMs)
            put("fromDeviceId", message.fromDeviceId)
            put("fromDeviceName", message.fromDeviceName)
            put("toDeviceId", message.toDeviceId)
            put("toDeviceName", message.toDeviceName)
            put("text", message.text)
        }
    }

    fun asJsonArray(messages: List<RemoteChatMessage>): JSONArray {
        val arr = JSONArray()
        for (m in messages) arr.put(asJson(m))
        return arr
    }

    private fun loadMessages(context: Context): List<RemoteChatMessage> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MESSAGES, "[]")
            .orEmpty()
        // Unparseable stored JSON yields an empty list. The next appendMessage then saves a list
        // holding only its new message.
        return runCatching {
            val arr = JSONArray(raw)
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects, or whose trimmed text is blank, are skipped.
                    val obj = arr.optJSONObject(i) ?: continue
                    val text = obj.optString("text").trim()
                    if (text.isBlank()) continue
                    add(
                        RemoteChatMessage(
                            id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                            timestampMs = obj.optLong("timestampMs", System.currentTimeMillis()),
                            fromDeviceId = obj.optString("fromDeviceId").trim(),
                            fromDeviceName = obj.optString("fromDeviceName").trim(),
                            toDeviceId = obj.optString("toDeviceId").trim(),
                            toDeviceName = obj.optString("toDeviceName").trim(),
                            text = text
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    private fun saveMessages(context: Context, messages: List<RemoteChatMessage>) {
        val arr = JSONArray()
        for (m in messages) arr.put(asJson(m))
        // apply() updates the in-memory preferences at once and writes to disk later, so an
        // immediate loadMessages already sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MESSAGES, arr.toString())
            .apply()
    }
}
