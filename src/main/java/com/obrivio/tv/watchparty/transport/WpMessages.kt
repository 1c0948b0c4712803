/*
 * Builds and parses the JSON text messages sent over a watch-party transport, each tagged by its
 * "t" key. Builders fill a fresh JSONObject and return its string form. Parsers return null when
 * the text is not valid JSON or carries another tag, and fill absent fields with defaults. sync
 * and parseSync form a pair, but only the fields sync writes survive a round trip.
 */
package com.obrivio.tv.watchparty.transport

import org.json.JSONObject

/**
 * JSON message protocol for watch-party transports.
 *
 * Wire format (one object per message):
 *   { "t": "<type>", ...payload }
 */
object WpMessages {

    /**
     * Every builder writes and every parser checks this key, so both ends must agree on it.
     */
    private const val TYPE_KEY = "t"

    // --- builders ---

    fun chat(from: String, text: String): String =
        JSONObject().put(TYPE_KEY, "chat").put("from", from).put("text", text)
            .put("ts", System.currentTimeMillis()).toString()

    fun streamChange(title: String): String =
        JSONObject().put(TYPE_KEY, "stream_change").put("title", title).toString()

    fun viewerJoin(name: String): String =
        JSONObject().put(TYPE_KEY, "viewer_join").put("name", name).toString()

    fun viewerLeave(name: String): String =
        JSONObject().put(TYPE_KEY, "viewer_leave").put("name", name).toString()

    fun viewerCount(count: Int): String =
        JSONObject().put(TYPE_KEY, "viewer_count").put("count", count).toString()

    /**
     * These carry only the tag, so parseType is the only parser that recognises them.
     */
    fun ping(): String = JSONObject().put(TYPE_KEY, "ping").toString()
    fun pong(): String = JSONObject().put(TYPE_KEY, "pong").toString()

    // --- parsers ---

    fun parseType(json: String): String? = runCatching {
        // A missing tag gives "" from optString, which ifBlank turns into null; malformed JSON
        // throws, and runCatching also yields null.
        JSONObject(json).optString(TYPE_KEY).ifBlank { null }
    }.getOrNull()

    fun parseChat(json: String): ChatMsg? = runCatching {
        val o = JSONObject(json)
        // runCatching is inline, so this return leaves parseChat itself with null for any other
        // message type.
        if (o.optString(TYPE_KEY) != "chat") return null
        // A chat without ts is stamped with the receiver's clock instead.
        ChatMsg(
            from = o.optString("from", "Unknown"),
            text = o.optString("text", ""),
            ts = o.optLong("ts", System.currentTimeMillis()),
        )
    }.getOrNull()

    fun parseStreamChangeTitle(json: String): String? = runCatching {
        val o = JSONObject(json)
        if (o.optString(TYPE_KEY) != "stream_change") return null
        // A missing title yields "" rather than null; null here means wrong type or bad JSON only.
        o.optString("title", "")
    }.getOrNull()

    fun parseViewerJoinName(json: String): String? = runCatching {
        val o = JSONObject(json)
        if (o.optString(TYPE_KEY) != "viewer_join") return null
        o.optString("name", "Viewer")
    }.getOrNull()

    fun parseViewerCount(json: String): Int? = runCatching {
        val o = JSONObject(json)
        if (o.optString(TYPE_KEY) != "viewer_count") return null
        // A missing or non-numeric count yields 0.
        o.optInt("count", 0)
    }.getOrNull()

    data class ChatMsg(val from: String, val text: String, val ts: Long)

    // --- sync ---

    data class SyncState(
        val url: String,
        val positionMs: Long,
        val isPlaying: Boolean,
        val contentType: String,
        val vodId: String,
        val vodMode: String,
        val title: String,
        val channelId: String,
        val posterUrl: String = "",
        val syncedAtMs: Long = 0L,          // wall clock when position was stamped
        val episodeId: String = "",         // current episode id
        val seriesTitle: String = "",       // parent series title
        val seasonNumber: Int = -1,
        val episodeNumber: Int = -1
    )

    /**
     * Only these ten keys go on the wire. posterUrl, syncedAtMs, seriesTitle and the season and
     * episode numbers are not written.
     */
    fun sync(state: SyncState): String =
        JSONObject().put(TYPE_KEY, "sync")
            .put("url", state.url)
            .put("posMs", state.positionMs)
            .put("playing", state.isPlaying)
            .put("ct", state.contentType)
            .put("vodId", state.vodId)
            .put("vodMode", state.vodMode)
            .put("title", state.title)
            .put("chId", state.channelId)
            .put("epId", state.episodeId)
            .toString()

    fun parseSync(json: String): SyncState? = runCatching {
        val o = JSONObject(json)
        if (o.optString(TYPE_KEY) != "sync") return null
        // Absent playing defaults to true and ct to "live". Fields sync never writes keep their
        // constructor defaults, so a state sent with seasonNumber 2 comes back with -1 and
        // syncedAtMs 0.
        SyncState(
            url = o.optString("url"),
            positionMs = o.optLong("posMs", 0L),
            isPlaying = o.optBoolean("playing", true),
            contentType = o.optString("ct", "live"),
            vodId = o.optString("vodId"),
            vodMode = o.optString("vodMode"),
            title = o.optString("title"),
            channelId = o.optString("chId"),
            episodeId = o.optString("epId"),
        )
    }.getOrNull()
}
