/*
 * Builds NotificationStore.Item entries for each notification kind and hands them to
 * NotificationStore, where each id carries a kind prefix such as "wx:", "ep:" or "hmsg:". Weather
 * is the only asynchronous producer: it fetches on a background scope and replaces the weather set
 * through syncWeather. All other producers call NotificationStore.add directly on the caller's
 * thread.
 */
package com.obrivio.tv.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Producers for the additive [NotificationStore].
 */
object NotificationSources {

    /**
     * SupervisorJob keeps one failed weather refresh from cancelling the scope for later
     * refreshes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Sync current weather alerts (uses the app's existing WeatherManager). */
    fun refreshWeather(context: Context) {
        // Uses the application context so the launched coroutine does not hold on to the caller's
        // context.
        val app = context.applicationContext
        scope.launch {
            // A thrown error or null snapshot ends the coroutine before syncWeather, so stored
            // weather items are left as they were.
            val snap = runCatching { WeatherManager.getWeather(app, false) }.getOrNull() ?: return@launch
            val now = System.currentTimeMillis()
            // Blank alerts are dropped. The same alert text always hashes to the same "wx:" id
            // across refreshes, and every item in one batch shares the same timestamp.
            val items = snap.alerts.filter { it.isNotBlank() }.map { txt ->
                NotificationStore.Item(
                    id = "wx:" + Integer.toHexString(txt.hashCode()),
                    type = NotificationStore.Type.WEATHER,
                    title = txt,
                    body = safetyTipFor(txt),
                    timeMs = now,
                )
            }
            // Called even when the list is empty, so a snapshot with no alerts is still passed
            // through.
            NotificationStore.syncWeather(app, items)
        }
    }

    private fun safetyTipFor(alert: String): String {
        // Lowercasing lets "Heat Advisory" match. Only alerts containing "heat" get a tip; all
        // others get an empty body.
        val a = alert.lowercase()
        return when {
            "heat" in a -> "💧 Stay hydrated, limit time outdoors, and check on elderly neighbors & pets."
            else -> ""
        }
    }

    /** Adds an upcoming-episode entry. */
    fun episode(context: Context, show: String, channel: String, startMs: Long = 0L) {
        // A blank show name adds nothing.
        if (show.isBlank()) return
        // Hashing show|channel|startMs gives repeat calls with the same three values the same id;
        // startMs defaults to 0.
        NotificationStore.add(context, NotificationStore.Item(
            id = "ep:" + Integer.toHexString((show + "|" + channel + "|" + startMs).hashCode()),
            type = NotificationStore.Type.EPISODE,
            title = "Upcoming: $show",
            body = if (channel.isNotBlank()) "on $channel" else "",
            timeMs = System.currentTimeMillis(),
        ))
    }

    /** Call when a DVR recording finishes. */
    fun recording(context: Context, title: String, ok: Boolean, detail: String = "") {
        // The id comes from the current millis, so each call makes a new id.
        NotificationStore.add(context, NotificationStore.Item(
            id = "rec:" + System.currentTimeMillis(),
            type = NotificationStore.Type.RECORDING,
            title = if (ok) "Saved “$title”" else "Recording of “$title” stopped early",
            body = detail,
            timeMs = System.currentTimeMillis(),
        ))
    }

    /** Generic in-app message (e.g. a support/broadcast message). */
    fun message(context: Context, title: String, body: String = "") {
        NotificationStore.add(context, NotificationStore.Item(
            id = "msg:" + System.currentTimeMillis(),
            type = NotificationStore.Type.MESSAGE,
            title = title,
            body = body,
            timeMs = System.currentTimeMillis(),
        ))
    }

    /**
     * A message originating from the HudsonTV team. A blank id falls back
     * to a hash of the text.
     */
    fun messageFromHudson(context: Context, messageId: String, text: String) {
        if (text.isBlank()) return
        // A blank messageId falls back to the text's hash, so the same text yields the same
        // "hmsg:" id.
        val id = messageId.ifBlank { Integer.toHexString(text.hashCode()) }
        val item = NotificationStore.Item(
            id = "hmsg:" + id,
            type = NotificationStore.Type.MESSAGE,
            title = "Message from HudsonTV",
            body = text,
            timeMs = System.currentTimeMillis(),
        )
        NotificationStore.add(context, item)
    }

    /** In-app / status update (login issues, app updates, etc.). */
    fun app(context: Context, id: String, title: String, body: String = "") {
        // The caller supplies the id, so the caller decides which updates share an identity.
        NotificationStore.add(context, NotificationStore.Item(
            id = "app:" + id,
            type = NotificationStore.Type.APP,
            title = title,
            body = body,
            timeMs = System.currentTimeMillis(),
        ))
    }
}
