package com.obrivio.tv.admin

import android.content.Context
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.network.ProviderClient
import com.obrivio.tv.ui.remote.InternalLogBuffer
import java.time.Instant
import org.json.JSONObject

/**
 * Runs one admin command (`{id, cmdType, params{…}}`, from the R2 queue or the Firebase
 * mailbox) through the code that already does that job:
 *
 *  - NAVIGATE, TUNE_CHANNEL, SHOW_VOD_DETAILS, PLAY_VOD, YIELD_PLAYBACK → [NavigationCommandBus]
 *    (the home, player and details screens carry them out); PLAY_HERE, which another TV of the
 *    household sends, is played as PLAY_VOD.
 *  - SET_TICKER → the ticker settings plus a SET_TICKER bus post, as the broadcast ticker does.
 *  - SHOW_MESSAGE → a pending message the home screens show on their next resume.
 *  - CHECK_UPDATE → [AdminUpdateChecker.checkNow] (forced).
 *  - UPDATE_CREDENTIALS → the primary provider's login ([ProviderRepository.updatePrimary]) and
 *    the stream base override.
 *  - SEND_LOGS → [AdminLogCollector.shipNow].
 *
 * [execute] returns false for an unknown type or an unmet precondition; [lastReason] then says
 * why.
 */
class AdminCommandExecutor(context: Context) {
    private val ctx = context.applicationContext

    @Volatile var lastReason: String? = null
        private set

    fun execute(cmd: JSONObject): Boolean {
        lastReason = null
        val type = cmd.optString("cmdType").trim().uppercase()
        val params = paramsOf(cmd)
        val ok = when (type) {
            "NAVIGATE" -> requireParam(params, "destination") && post(type, params)
            "TUNE_CHANNEL" -> (params["streamId"].orEmpty().isNotBlank() || requireParam(params, "channelName")) && post(type, params)
            "SHOW_VOD_DETAILS", "PLAY_VOD" -> requireParam(params, "vodId") && post(type, params)
            "PLAY_HERE" -> requireParam(params, "vodId") && post("PLAY_VOD", params)
            "YIELD_PLAYBACK" -> post(type, params)
            "SET_TICKER" -> setTicker(params)
            "SHOW_MESSAGE" -> showMessage(params)
            "CHECK_UPDATE" -> { AdminUpdateChecker.checkNow(ctx, force = true); true }
            "UPDATE_CREDENTIALS" -> updateCredentials(params)
            "SEND_LOGS" -> { AdminLogCollector.shipNow(ctx); true }
            else -> { lastReason = "unknown cmdType '$type'"; false }
        }
        if (ok) {
            AdminLogCollector.info("ADMIN", "COMMAND_EXECUTED", "Command executed: $type")
            InternalLogBuffer.log("ADMIN_CMD", "Executed $type (${cmd.optString("id")})")
        }
        return ok
    }

    private fun paramsOf(cmd: JSONObject): Map<String, String> {
        val src = cmd.optJSONObject("params") ?: cmd
        val out = LinkedHashMap<String, String>()
        for (k in src.keys()) {
            val v = src.opt(k)
            if (v != null && v != JSONObject.NULL && v !is JSONObject) out[k] = v.toString()
        }
        return out
    }

    private fun requireParam(params: Map<String, String>, name: String): Boolean {
        if (params[name].isNullOrBlank()) {
            lastReason = "missing param '$name'"
            return false
        }
        return true
    }

    private fun post(type: String, params: Map<String, String>): Boolean {
        NavigationCommandBus.post(type, params)
        return true
    }

    private fun setTicker(params: Map<String, String>): Boolean {
        val text = params["text"].orEmpty().trim()
        val style = params["style"].orEmpty().ifBlank { "scroll" }
        val ttlSeconds = params["ttl"]?.toLongOrNull() ?: 0L
        val prefs = AppPreferences.get(ctx)
        prefs.tickerText = text
        prefs.tickerStyle = style
        // Epoch ms; 0 means the ticker never expires.
        prefs.tickerTtlExpiry = if (ttlSeconds > 0L) System.currentTimeMillis() + ttlSeconds * 1000L else 0L
        NavigationCommandBus.post("SET_TICKER", mapOf("text" to text, "style" to style))
        return true
    }

    private fun showMessage(params: Map<String, String>): Boolean {
        val title = params["title"].orEmpty().trim()
        val body = (params["body"] ?: params["text"]).orEmpty().trim()
        if (title.isBlank() && body.isBlank()) {
            lastReason = "empty message"
            return false
        }
        ctx.getSharedPreferences(FLAGS, Context.MODE_PRIVATE).edit()
            .putString(KEY_TITLE, title.ifBlank { "Message" })
            .putString(KEY_BODY, body)
            .putInt(KEY_DURATION, params["duration"]?.toIntOrNull() ?: 0)
            .putString(KEY_KIND, "info")
            .apply()
        return true
    }

    private fun updateCredentials(params: Map<String, String>): Boolean {
        val user = params["username"].orEmpty().trim()
        val pass = params["password"].orEmpty().trim()
        if (user.isBlank() || pass.isBlank()) {
            lastReason = "username and password are required"
            return false
        }
        val prefs = AppPreferences.get(ctx)
        val base = (params["baseUrl"] ?: params["server"])?.trim() ?: prefs.baseUrl
        ProviderRepository.get(ctx).updatePrimary(base, user, pass)
        params["streamBaseUrl"]?.let { stream ->
            prefs.streamBaseUrl = stream.trim()
            ProviderClient.setPrimaryStreamBaseOverride(stream.trim())
        }
        AdminLogCollector.info("ADMIN", "CREDENTIALS_UPDATED", "Provider credentials updated at ${Instant.now()}")
        return true
    }

    companion object {
        private const val FLAGS = "hudson_admin_flags"
        private const val KEY_TITLE = "pending_msg_title"
        private const val KEY_BODY = "pending_msg_body"
        private const val KEY_DURATION = "pending_msg_duration"
        private const val KEY_KIND = "pending_msg_kind"

        /** "info" for an operator message; null for an update or install-failure prompt. */
        fun peekPendingKind(context: Context): String? =
            context.getSharedPreferences(FLAGS, Context.MODE_PRIVATE).getString(KEY_KIND, null)

        /**
         * The pending message as (title, body, duration ms), removed so it shows once; null when
         * none is pending.
         */
        fun consumePendingMessage(context: Context): Triple<String, String, Int>? {
            val prefs = context.getSharedPreferences(FLAGS, Context.MODE_PRIVATE)
            val title = prefs.getString(KEY_TITLE, null).orEmpty()
            val body = prefs.getString(KEY_BODY, null).orEmpty()
            if (title.isBlank() && body.isBlank()) return null
            val duration = prefs.getInt(KEY_DURATION, 0)
            prefs.edit().remove(KEY_TITLE).remove(KEY_BODY).remove(KEY_DURATION).remove(KEY_KIND).apply()
            return Triple(title, body, duration)
        }
    }
}
