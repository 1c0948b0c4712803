package com.obrivio.tv.share

import android.content.Context
import android.util.Log
import com.obrivio.tv.AppForeground
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.watchparty.WatchPartyConfig
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Listener for the receiving end of the share/recs system. One coroutine per
 * receiving code polls `inbox/<code>`; anything new arrives as a [Suggestion]
 * or a [Message].
 */
object ShareInbox {

    private const val TAG = "ShareInbox"
    private const val POLL_FG_MS = 90_000L
    private const val POLL_BG_MS = 1_800_000L
    /**
     * The window is checked every 15 s, so a foreground poll actually lands 90 to 105 s after the
     * last one.
     */
    private const val POLL_TICK_MS = 15_000L

    data class Suggestion(
        val id: String,
        val code: String,
        val fromCode: String,
        val fromName: String,
        val type: String,
        val contentId: String,
        val title: String,
        val posterUrl: String?,
        val note: String?,
        val at: Long,
    )

    data class Message(
        val id: String,
        val code: String,
        val fromCode: String,
        val fromName: String,
        val text: String,
        val at: Long,
    )

    /** Incoming suggestions. Removed when the user dismisses one. */
    private val suggestions = LinkedHashMap<String, Suggestion>()
    /** Incoming text messages. Removed when the user dismisses one. */
    private val messages = LinkedHashMap<String, Message>()
    /** Senders a receiving code has blocked (per-code set of fromCode). */
    private val blockedByCode = HashMap<String, MutableSet<String>>()

    /** ids we've already processed; so re-polls don't re-fire banners. */
    private val seenIds = HashSet<String>()

    // Snapshot getters for the UI. Synchronized because the listener updates the
    // maps from a background coroutine.
    @Synchronized fun suggestionsBySender(): LinkedHashMap<String, MutableList<Suggestion>> {
        val g = LinkedHashMap<String, MutableList<Suggestion>>()
        /**
         * Sorting first keeps each group newest-first and orders groups by their newest item;
         * senders sharing a display name share one group.
         */
        for (s in suggestions.values.sortedByDescending { it.at }) g.getOrPut(s.fromName) { mutableListOf() }.add(s)
        return g
    }
    @Synchronized fun allMessages(): List<Message> = messages.values.sortedByDescending { it.at }

    @Volatile var onFeedChanged: (() -> Unit)? = null
    @Volatile var onBanner: ((String) -> Unit)? = null

    private val transport by lazy { FirebaseRtdbTransport(WatchPartyConfig.DB_URL) }
    @Volatile private var listenerJob: Job? = null
    @Volatile private var appContext: Context? = null

    // Per-inbox cache of the last ETag we got from the RTDB; echoed back as
    // If-None-Match next poll so unchanged inboxes cost a single 304 with no body.
    private val inboxEtags = ConcurrentHashMap<String, String>()

    fun start(context: Context, scope: CoroutineScope) {
        appContext = context.applicationContext
        // Cancelling first keeps a second start from running duplicate poll loops.
        listenerJob?.cancel()
        listenerJob = scope.launch(Dispatchers.IO) {
            // Poll loop over every receiving code of this device. Until there is at
            // least one code, re-check every 8s.
            //
            // Cadence depends on foreground state (see [AppForeground]):
            //   foreground → 90s
            //   background → 30 min
            //
            // A foreground state change forces a poll on the next 15s tick instead
            // of waiting out the rest of the window.
            var codes = ShareCodeService.myReceivingCodes()
            while (codes.isEmpty() && isActive) {
                delay(8_000)
                codes = ShareCodeService.myReceivingCodes()
            }
            // Codes are read once; a code added later is polled only after start runs again. The
            // children belong to listenerJob, so stop ends them all.
            for (code in codes) launch { listenLoop(code) }
        }
    }

    fun stop() {
        listenerJob?.cancel(); listenerJob = null
    }

    private suspend fun listenLoop(code: String) {
        var lastChange = AppForeground.lastChangeMs
        // Zero makes the first tick poll at once, since the current time exceeds both windows.
        var lastPoll = 0L
        while (coroutineContext[Job]?.isActive == true) {
            val fg = AppForeground.isForeground
            val changedNow = AppForeground.lastChangeMs
            // Only a flip into foreground forces an early poll; going to background just waits out
            // the longer window.
            val stateJustFlipped = fg && changedNow != lastChange
            val minPollMs = if (fg) POLL_FG_MS else POLL_BG_MS
            val now = System.currentTimeMillis()
            if (stateJustFlipped || now - lastPoll >= minPollMs) {
                runCatching {
                    // Conditional GET: if the inbox hasn't changed since the last
                    // ETag we saw, the RTDB returns 304 and we skip parse/diff.
                    when (val snap = transport.getConditional("inbox/$code", inboxEtags[code])) {
                        is FirebaseRtdbTransport.Snapshot.Value -> {
                            // A response without an ETag keeps the previous one for the next
                            // conditional request.
                            snap.etag?.let { inboxEtags[code] = it }
                            reconcile(code, snap.json)
                        }
                        is FirebaseRtdbTransport.Snapshot.NotModified -> {
                            // Nothing changed.
                        }
                    }
                }.onFailure { Log.w(TAG, "inbox poll error code=$code: ${it.message}") }
                // Stamped after failures too, so a failed poll is retried only after a full window
                // (30 min in background).
                lastPoll = System.currentTimeMillis()
            }
            // Remember the foreground change time seen on this tick so the next tick
            // can detect a fresh state flip.
            lastChange = changedNow
            withContext(Dispatchers.IO) { delay(POLL_TICK_MS) }
        }
    }

    /**
     * Applies a polled inbox snapshot: ingests entries not seen yet and drops local
     * items of this code that are no longer present.
     */
    @Synchronized
    private fun reconcile(code: String, snap: JSONObject?) {
        // A null snapshot leaves local items untouched rather than clearing them.
        if (snap == null) return
        // Blocked senders are read before the entries so their items in this same snapshot are
        // skipped by ingest.
        snap.optJSONObject("_blocked")?.let { parseBlocked(code, it) }
        val liveIds = mutableSetOf<String>()
        for (key in snap.keys()) {
            // The block list shares the inbox node but is neither an item nor a live id.
            if (key == "_blocked") continue
            liveIds += key
            val msgObj = snap.optJSONObject(key) ?: continue
            ingest(code, key, msgObj)
        }
        // Local items for this code that are missing from the snapshot get removed.
        val gone = (suggestions.values.filter { it.code == code && it.id !in liveIds }.map { it.id } +
                    messages.values.filter { it.code == code && it.id !in liveIds }.map { it.id })
        // removeItem also forgets the id in seenIds, so an id that later reappears is ingested
        // again.
        for (id in gone) removeItem(id)
    }

    @Synchronized
    private fun ingest(code: String, itemId: String, obj: JSONObject) {
        // Rejected items never enter seenIds, so they are re-parsed and rejected again on every
        // changed snapshot.
        if (itemId in seenIds) return
        val fromCode = obj.optString("fromCode", "")
        if (fromCode in blockedSet(code)) return  // blocked sender
        val fromName = obj.optString("fromName", "Someone").ifBlank { "Someone" }
        val at = obj.optLong("at", System.currentTimeMillis())
        val kind = obj.optString("kind", "")
        when (kind) {
            "suggestion" -> {
                val title = obj.optString("title", "")
                // A suggestion must carry a non-blank content id and, if a type is
                // given, a recognised one.
                val id = obj.optString("contentId", "")
                val type = obj.optString("type", "")
                val sug = Suggestion(
                    id = itemId, code = code, fromCode = fromCode, fromName = fromName,
                    type = type,
                    contentId = id, title = title,
                    posterUrl = obj.optString("posterUrl", "").ifBlank { null },
                    note = obj.optString("note", "").ifBlank { null },
                    at = at,
                )
                // Checked before seenIds and the map are touched, so an invalid suggestion leaves
                // no state behind.
                if (sug.contentId.isBlank()) return
                // Matching ignores case; a blank type is accepted.
                if (sug.type.isNotBlank() && !sug.type.equals("movie", true) && !sug.type.equals("series", true)) return
                seenIds += itemId
                suggestions[itemId] = sug
                maybeBanner("$fromName suggested ${sug.title.ifBlank { "something" }}")
            }
            "message" -> {
                val text = obj.optString("text", "").trim()
                if (text.isBlank()) return
                seenIds += itemId
                messages[itemId] = Message(itemId, code, fromCode, fromName, text, at)
                maybeBanner("$fromName: ${text.take(60)}")
            }
            else -> return
        }
        // Reached only when an item was stored; every rejection returns before this.
        onFeedChanged?.invoke()
    }

    @Synchronized
    private fun removeItem(itemId: String) {
        val removedSuggestion = suggestions.remove(itemId) != null
        val removedMessage = messages.remove(itemId) != null
        seenIds.remove(itemId)
        if (removedSuggestion || removedMessage) onFeedChanged?.invoke()
    }

    private fun maybeBanner(text: String) {
        val ctx = appContext ?: return
        if (AppPreferences.get(ctx).suggestionNotificationsEnabled) {
            onBanner?.invoke(text)
        }
    }

    private fun blockedSet(code: String) = blockedByCode.getOrPut(code) { HashSet() }
    private fun parseBlocked(code: String, obj: JSONObject) {
        val set = blockedSet(code)
        for (key in obj.keys()) set.add(key)
        // Keys are only ever added, so a sender dropped from _blocked stays blocked until the
        // process restarts.
        for (fromCode in set) pruneBlocked(code, fromCode)
    }

    /** Drop everything a blocked sender has sent. */
    @Synchronized
    private fun pruneBlocked(code: String, fromCode: String) {
        var changed = false
        // Matches on the receiving code and fromCode, so only that sender's items under this
        // receiving code are dropped.
        suggestions.entries.removeAll { (id, s) ->
            (s.code == code && s.fromCode == fromCode).also { if (it) { seenIds.remove(id); changed = true } }
        }
        messages.entries.removeAll { (id, m) ->
            (m.code == code && m.fromCode == fromCode).also { if (it) { seenIds.remove(id); changed = true } }
        }
        if (changed) onFeedChanged?.invoke()
    }

    fun dismiss(scope: CoroutineScope, item: Suggestion) {
        // Removed locally first so the UI updates at once. If the delete fails, the entry stays
        // remote and, with its id forgotten, the next changed poll brings it back.
        removeItem(item.id)
        scope.launch(Dispatchers.IO) {
            runCatching { transport.delete("inbox/${item.code}/${item.id}") }
        }
    }

    fun dismiss(scope: CoroutineScope, item: Message) {
        removeItem(item.id)
        scope.launch(Dispatchers.IO) {
            runCatching { transport.delete("inbox/${item.code}/${item.id}") }
        }
    }
}
