package com.obrivio.tv.watchparty

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import com.obrivio.tv.watchparty.transport.LanWsTransport
import com.obrivio.tv.watchparty.transport.WatchPartyTransport
import com.obrivio.tv.watchparty.transport.WpMessages
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Host-side Watch Party manager.
 *
 * Lifecycle:
 *   WatchPartyHost.start(context, displayName, streamUrl, contentTitle)
 *     → starts proxy server (8787)
 *     → starts chat WebSocket server (8788)
 *     → registers an mDNS service so guests can discover us
 *     → playback sync ticker sends SYNC every 2s (state from attachPlaybackProvider)
 *
 *   WatchPartyHost.stop(context)
 *     → closes everything, viewers get disconnected
 *
 * Multi-user sync:
 *   All messages are broadcast to ALL connected viewers via LanWsTransport.
 *   SYNC messages sent by the sync ticker reach every viewer simultaneously.
 *   Chat is forwarded host→viewers and viewer→host→all viewers (relay).
 */
object WatchPartyHost {

    private const val TAG = "WatchPartyHost"

    const val PROXY_PORT    = 8787
    const val CHAT_PORT     = 8788
    private const val MDNS_TYPE     = "_hudsonwatchparty._tcp.local."

    @Volatile var isHosting:        Boolean = false; private set
    @Volatile var hostName:         String  = "";    private set
    @Volatile var currentTitle:     String  = "";    private set
    @Volatile var localIp:          String  = "";    private set
    /**
     * Counts viewer_join and viewer_leave messages, not open sockets.
     */
    @Volatile var viewerCount:      Int     = 0;     private set

    // Error message of the last failed start() call, null after a successful start
    @Volatile var lastStartError:   String? = null; private set

    // Callbacks (set by the activity / service that owns this)
    @Volatile var onViewerCountChange: ((Int) -> Unit)?        = null
    @Volatile var onChatReceived:      ((WpChatMessage) -> Unit)? = null

    // Provides the current playback state so the sync ticker can send
    // real position/playing/speed.
    interface PlaybackStateProvider {
        fun getState(): WpMessages.SyncState
    }
    @Volatile private var stateProvider: PlaybackStateProvider? = null

    private val hostScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var proxy:         WatchPartyProxyServer? = null
    private var transport:     LanWsTransport?        = null
    private var jmDns:         JmDNS?                 = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var syncJob: Job?      = null
    private var mdnsRefreshJob: Job? = null
    private const val MDNS_REFRESH_DEBOUNCE_MS = 1500L

    fun start(
        context:     Context,
        displayName: String,
        streamUrl:   String,
        contentTitle: String,
    ): Boolean {
        // When already hosting, this only swaps the stream and title; the new display name is
        // ignored, and true is returned without restarting any server.
        if (isHosting) { updateStream(streamUrl, contentTitle); return true }

        lastStartError = null
        return runCatching {
            val ctx = context.applicationContext

            // 0. Get local IP FIRST — fail fast with a clear reason if no network
            val ip = getLocalIp(ctx) ?: throw IllegalStateException(
                "Could not detect local IP address. Are you on Wi-Fi or Ethernet?"
            )
            localIp = ip
            Log.d(TAG, "Local IP: $ip")

            // 1. Multicast lock so mDNS works (best-effort — skip if unavailable)
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // Non-reference-counted, so the single release in stopInternal() frees the lock
            // however many times acquire ran.
            multicastLock = wm?.createMulticastLock("HudsonWatchParty")?.apply { setReferenceCounted(false); acquire() }

            // 2. Proxy server
            Log.d(TAG, "Starting proxy on port $PROXY_PORT …")
            proxy = WatchPartyProxyServer(PROXY_PORT).apply {
                setStreamUrl(streamUrl)
                start(5_000, false)
            }
            Log.d(TAG, "Proxy started")

            // 3. LAN WebSocket chat server — a failure here is only logged
            //    so it doesn't kill the session
            Log.d(TAG, "Starting chat server on port $CHAT_PORT …")
            // The transport is kept even if startHost fails, so later send calls still go to it.
            transport = LanWsTransport(ctx).also { t ->
                t.startHost(CHAT_PORT, object : WatchPartyTransport.Listener {
                    override fun onConnected() {}
                    override fun onDisconnected(reason: String?) {}
                    override fun onMessage(raw: String) = handleIncoming(raw)
                    override fun onError(message: String) { Log.w(TAG, "Chat error: $message") }
                }).onFailure { e -> Log.w(TAG, "Chat server warning: ${e.message}") }
            }
            Log.d(TAG, "Chat server started (or skipped)")

            // 4. mDNS broadcast (non-fatal if unavailable)
            registerMdns(ip, displayName, contentTitle)

            hostName      = displayName
            currentTitle  = contentTitle
            viewerCount   = 0
            // Set only after every server is up; trySendSync() checks this flag, so no SYNC goes
            // out during startup.
            isHosting     = true

            startSyncLoop()
            Log.i(TAG, "Hosting started on $ip — proxy :$PROXY_PORT, chat :$CHAT_PORT")
            true
        }.getOrElse { e ->
            val msg = e.message ?: e.javaClass.simpleName
            Log.e(TAG, "start() failed: $msg", e)
            lastStartError = msg
            // Releases whatever steps finished before the failure, so a later start() never finds
            // half-open ports or a held multicast lock.
            stopInternal()
            false
        }
    }

    /** Update the stream URL mid-session. Broadcasts STREAM_CHANGE to viewers. */
    fun updateStream(streamUrl: String, contentTitle: String) {
        proxy?.setStreamUrl(streamUrl)
        currentTitle = contentTitle
        // Notify all viewers of the new stream
        runCatching { transport?.send(WpMessages.streamChange(contentTitle)) }
        // Refresh mDNS so newly scanning guests get the current title
        runCatching {
            // The old record is dropped first so the refreshed one replaces it instead of sitting
            // beside it.
            jmDns?.unregisterAllServices()
            registerMdns(localIp, hostName, contentTitle)
        }
        Log.d(TAG, "Stream updated → $contentTitle")
    }

    fun sendChat(fromName: String, text: String) {
        runCatching { transport?.send(WpMessages.chat(fromName, text)) }
    }

    fun stop(context: Context) {
        Log.i(TAG, "Stopping host")
        stopInternal()
    }

    // ─── Internal ─────────────────────────────────────────────────────────────

    /** Wires up real player state for the sync ticker. */
    fun attachPlaybackProvider(provider: PlaybackStateProvider) {
        stateProvider = provider
    }

    fun detachPlaybackProvider() {
        stateProvider = null
    }

    /**
     * The sync ticker is cancelled first so no SYNC is sent into a closing transport; each
     * teardown step is wrapped separately so one failure never skips the rest.
     */
    private fun stopInternal() {
        syncJob?.cancel()
        syncJob = null
        mdnsRefreshJob?.cancel()
        mdnsRefreshJob = null
        runCatching { proxy?.stop() }
        runCatching { transport?.stopHost() }
        runCatching { jmDns?.unregisterAllServices() }
        runCatching { jmDns?.close() }
        runCatching { multicastLock?.release() }
        proxy         = null
        transport     = null
        jmDns         = null
        multicastLock = null
        isHosting     = false
        viewerCount   = 0
        // hostName and currentTitle keep their last values after stopping; only the IP and
        // counters are reset.
        localIp       = ""
    }

    private fun startSyncLoop() {
        syncJob?.cancel()
        // The loop never ends on its own; it stops only when syncJob is cancelled. The delay comes
        // first, so the first SYNC goes out about 2 s after start.
        syncJob = hostScope.launch {
            while (true) {
                delay(2_000)
                trySendSync()
            }
        }
    }

    /** Sends sync state to ALL connected viewers (broadcast via LanWsTransport). */
    private fun trySendSync() {
        // Nothing is sent until a provider is attached, so viewers get no SYNC while it is
        // detached.
        val p = stateProvider ?: return
        if (!isHosting) return
        runCatching {
            val state = p.getState()
            transport?.send(WpMessages.sync(state))
        }
    }

    private fun handleIncoming(raw: String) {
        when (WpMessages.parseType(raw) ?: return) {
            // A new viewer joined — increment count and log the name
            "viewer_join" -> {
                val name = WpMessages.parseViewerJoinName(raw) ?: "Viewer"
                viewerCount++
                Log.i(TAG, "Viewer joined: $name (total: $viewerCount)")
                onViewerCountChange?.invoke(viewerCount)
                runCatching { transport?.send(WpMessages.viewerCount(viewerCount)) }
                // Immediately send current position to the new viewer via broadcast
                trySendSync()
                scheduleMdnsRefresh()
            }

            // A viewer left
            "viewer_leave" -> {
                // Clamped so an unmatched leave never drives the count negative.
                if (viewerCount > 0) viewerCount--
                onViewerCountChange?.invoke(viewerCount)
                runCatching { transport?.send(WpMessages.viewerCount(viewerCount)) }
                scheduleMdnsRefresh()
            }

            // Chat from a viewer — relay to ALL viewers (and show locally)
            "chat" -> {
                val msg = WpMessages.parseChat(raw) ?: return
                val chatMsg = WpChatMessage(msg.from, msg.text, msg.ts)
                onChatReceived?.invoke(chatMsg)
                // Relay to all viewers so everyone sees the message
                runCatching { transport?.send(WpMessages.chat(msg.from, msg.text)) }
            }

            // Ping from viewer — reply with pong to keep connection alive
            "ping" -> {
                runCatching { transport?.send(WpMessages.pong()) }
            }
        }
    }

    private fun scheduleMdnsRefresh() {
        // Debounce: a burst of joins or leaves within 1500 ms yields one re-registration, carrying
        // the latest viewer count.
        mdnsRefreshJob?.cancel()
        mdnsRefreshJob = hostScope.launch {
            delay(MDNS_REFRESH_DEBOUNCE_MS)
            runCatching {
                jmDns?.unregisterAllServices()
                registerMdns(localIp, hostName, currentTitle)
            }
        }
    }

    private fun registerMdns(ip: String, name: String, title: String) {
        try {
            val addr = InetAddress.getByName(ip)
            @Suppress("DEPRECATION")
            jmDns = jmDns ?: JmDNS.create(addr)
            // TXT values are fixed at registration, so "viewers" goes stale until
            // scheduleMdnsRefresh() re-registers; the title is capped at 60 characters.
            jmDns!!.registerService(
                ServiceInfo.create(
                    MDNS_TYPE,
                    name,
                    PROXY_PORT,
                    0, 0,
                    mapOf(
                        "name" to name,
                        "title" to title.take(60),
                        "chatPort" to CHAT_PORT.toString(),
                        "viewers" to viewerCount.toString(),
                    )
                )
            )
            Log.d(TAG, "mDNS registered: $name → $title ($viewerCount viewers)")
        } catch (e: Exception) {
            Log.w(TAG, "mDNS register failed: ${e.message}")
        }
    }

    fun getLocalIp(context: Context): String? {
        // Tier 1: ConnectivityManager.getLinkProperties — API 31+, Ethernet-aware
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val network = cm?.activeNetwork
                val props = cm?.getLinkProperties(network)
                val ip = props?.linkAddresses
                    ?.firstOrNull { !it.address.isLoopbackAddress && it.address is Inet4Address }
                    ?.address?.hostAddress
                // This return exits getLocalIp(), because runCatching is inline; a blank or
                // missing result falls through to the interface scan.
                if (!ip.isNullOrBlank()) return ip
            }
        } else {
            // Tier 1b: WifiManager (Wi-Fi only, below API 31)
            runCatching {
                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                @Suppress("DEPRECATION")
                val ipInt = wm?.connectionInfo?.ipAddress ?: 0
                if (ipInt != 0) return intToIp(ipInt)
            }
        }

        // Tier 2: NetworkInterface scan — cross-platform Java API
        return runCatching {
            // Takes the first non-loopback address without a ':' (IPv4 only) in enumeration order,
            // which is not guaranteed to belong to the active network.
            NetworkInterface.getNetworkInterfaces().toList()
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { !it.isLoopbackAddress && it.hostAddress?.contains(":") == false }
                ?.hostAddress
        }.getOrNull()
    }

    private fun intToIp(ip: Int): String =
        "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
}
