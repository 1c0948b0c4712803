package com.obrivio.tv.watchparty

import android.content.Context
import android.util.Log

import com.obrivio.tv.watchparty.transport.LanWsTransport
import com.obrivio.tv.watchparty.transport.WatchPartyTransport
import com.obrivio.tv.watchparty.transport.WpMessages

import kotlin.math.abs

/**
 * Controls the viewer's mirror session.
 *
 * Connects via LanWsTransport (WS client) to the host.
 * Applies sync messages from the host to keep local playback aligned.
 *
 * Wiring:
 *   mirrorController = WatchPartyMirrorController(applicationContext)
 *   mirrorController!!.onContentChanged = { state -> /* navigate WebView */ }
 *   mirrorController!!.onSeekRequired = { ms -> /* seekTo(ms) */ }
 *   mirrorController!!.onPlayStateChanged = { playing -> /* play/pause */ }
 *   mirrorController!!.onDisconnected = { /* clean up */ }
 *   mirrorController!!.currentUrlProvider = { /* current WebView URL */ "" }
 *   mirrorController!!.positionMsProvider = { /* players.currentPosition */ 0L }
 *   mirrorController!!.isPlayingProvider = { /* players.isPlaying */ false }
 *   mirrorController!!.connect(hostInfo)
 */
class WatchPartyMirrorController(private val appContext: Context) {

    companion object {
        private const val TAG = "WpMirrorController"
        // Drift threshold: if local position differs by more than this from host, correct it.
        const val SEEK_DRIFT_THRESHOLD_MS = 3000L
        // Name sent with viewer_join / viewer_leave
        const val VIEWER_NAME = "HudsonTV-B"
    }

    // ── Callbacks ────────────────────────────────────────────────────────────
    /** Called when the host's URL differs from the local one. */
    var onContentChanged:     ((WpMessages.SyncState) -> Unit)? = null
    /** Called when a significant seek is needed to stay in sync. */
    var onSeekRequired:       ((positionMs: Long) -> Unit)? = null
    /** Called when play/pause state must change to match the host. */
    var onPlayStateChanged:   ((isPlaying: Boolean) -> Unit)? = null
    /** Called when the WS connection ends. */
    var onDisconnected:       (() -> Unit)? = null

    // ── Playback state queries (provided by the caller) ──────────────────────
    var currentUrlProvider:   (() -> String)? = null
    var positionMsProvider:   (() -> Long)? = null
    var isPlayingProvider:    (() -> Boolean)? = null

    // ── Connection state ─────────────────────────────────────────────────────
    private var transport: LanWsTransport? = null
    private var connectedHost: WpHostInfo? = null
    val isConnected: Boolean get() = connectedHost != null

    // ── Connect ──────────────────────────────────────────────────────────────

    fun connect(host: WpHostInfo) {
        disconnect()
        val client = LanWsTransport(appContext)
        transport = client

        client.connect(host.chatWsUrl, object : WatchPartyTransport.Listener {
            override fun onConnected() {
                Log.i(TAG, "Connected to host ${host.name} @ ${host.ip}")
                connectedHost = host
                try { client.send(WpMessages.viewerJoin(VIEWER_NAME)) } catch (_: Throwable) {}
            }

            override fun onMessage(text: String) {
                handleMessage(text)
            }

            override fun onDisconnected(reason: String?) {
                Log.i(TAG, "Disconnected from host: $reason")
                connectedHost = null
                onDisconnected?.invoke()
            }

            override fun onError(error: String) {
                Log.w(TAG, "WS error: $error")
            }
        })
    }

    fun disconnect() {
        try { transport?.send(WpMessages.viewerLeave(VIEWER_NAME)) } catch (_: Throwable) {}
        try { transport?.disconnect() } catch (_: Throwable) {}
        transport = null
        connectedHost = null
        Log.d(TAG, "Disconnected (local)")
    }

    // ── Inbound message handler ───────────────────────────────────────────────

    private fun handleMessage(raw: String) {
        when (WpMessages.parseType(raw)) {
            "sync" -> {
                val state = WpMessages.parseSync(raw) ?: return
                applySync(state)
            }
            "ping" -> {
                try { transport?.send(WpMessages.pong()) } catch (_: Throwable) {}
            }
            "stream_change", "viewer_count" -> {
                // Informational only
            }
        }
    }

    // ── Apply sync ────────────────────────────────────────────────────────────

    private fun applySync(state: WpMessages.SyncState) {
        val currentUrl = currentUrlProvider?.invoke() ?: ""

        // Content change takes priority
        if (state.url.isNotBlank() && state.url != currentUrl) {
            Log.i(TAG, "Content change: ${state.url.takeLast(40)}")
            onContentChanged?.invoke(state)
            return
        }

        // Drift correction
        val localPos = positionMsProvider?.invoke() ?: return
        val drift = abs(localPos - state.positionMs)
        if (drift > SEEK_DRIFT_THRESHOLD_MS) {
            Log.d(TAG, "Seek: drift=${drift}ms → ${state.positionMs}ms")
            onSeekRequired?.invoke(state.positionMs)
        }

        // Play state
        val localPlaying = isPlayingProvider?.invoke() ?: return
        if (localPlaying != state.isPlaying) {
            Log.d(TAG, "Play state: local=$localPlaying host=${state.isPlaying}")
            onPlayStateChanged?.invoke(state.isPlaying)
        }
    }
}
