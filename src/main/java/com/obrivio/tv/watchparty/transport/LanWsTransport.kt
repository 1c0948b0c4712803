/*
 * Carries watch-party messages over plain WebSockets on the local network, acting as either host
 * or client but never both at once. As host it runs a Java-WebSocket server on the given port and
 * tracks open connections in hostClients. send broadcasts to every one of them, and incoming text
 * goes to the host listener. As client it opens an OkHttp WebSocket and forwards open, message,
 * close and failure events to the client listener. startHost and connect each tear down both roles
 * first, and send takes the host path whenever a server is set.
 */
package com.obrivio.tv.watchparty.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocketListener
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class LanWsTransport(private val appContext: Context) : WatchPartyTransport {

    /**
     * Created on first use, so a device that only hosts never builds an OkHttp client.
     */
    private val okHttp: OkHttpClient by lazy { OkHttpClient() }
    /**
     * Copy-on-write because server callbacks add and remove connections while send may be
     * iterating over the set.
     */
    private val hostClients = CopyOnWriteArraySet<WebSocket>()

    private var hostServer: WebSocketServer? = null
    private var hostListener: WatchPartyTransport.Listener? = null

    private var clientSocket: okhttp3.WebSocket? = null
    private var clientListener: WatchPartyTransport.Listener? = null
    /**
     * Identifies the current OkHttp listener, so callbacks from an older socket can recognise
     * themselves and drop out.
     */
    private var clientWsListener: WebSocketListener? = null

    override fun startHost(port: Int, listener: WatchPartyTransport.Listener): Result<WatchPartyTransport.HostInfo> {
        stopHost()
        disconnect()

        // Fails before binding anything, because the returned wsUrl needs a reachable IPv4
        // address.
        val ip = getLocalIpV4(appContext) ?: return Result.failure(IllegalStateException("No LAN IP found. Connect to Wi-Fi/Ethernet first."))
        hostListener = listener

        // Uses only a port, so the server binds to all local interfaces.
        val addr = InetSocketAddress(port)
        val server = object : WebSocketServer(addr) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                hostClients.add(conn)
            }

            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
                hostClients.remove(conn)
            }

            override fun onMessage(conn: WebSocket, message: String) {
                hostListener?.onMessage(message)
            }

            override fun onError(conn: WebSocket?, ex: Exception) {
                hostListener?.onError(ex.message ?: "Host error")
            }

            // Fires once, when the server starts listening, not once per joining client.
            override fun onStart() {
                hostListener?.onConnected()
            }
        }

        return try {
            server.start()
            // hostServer is set only after start returns, so send stays on the client path until
            // then.
            hostServer = server
            Result.success(WatchPartyTransport.HostInfo(ip = ip, port = port, wsUrl = "ws://$ip:$port"))
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    override fun stopHost() {
        // Stop errors are swallowed so the fields below are always reset.
        try { hostServer?.stop() } catch (_: Throwable) {}
        hostServer = null
        hostClients.clear()
        hostListener = null
    }

    override fun connect(url: String, listener: WatchPartyTransport.Listener): Result<Unit> {
        disconnect()
        stopHost()
        clientListener = listener

        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            return Result.failure(e)
        }
        clientSocket = okHttp.newWebSocket(request, object : WebSocketListener() {
            // Runs when the listener object is constructed, before newWebSocket receives it, so
            // clientWsListener already points here when the first callback checks it.
            init { clientWsListener = this }

            override fun onOpen(webSocket: okhttp3.WebSocket, response: Response) {
                if (clientWsListener !== this) return
                clientListener?.onConnected()
            }

            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                if (clientWsListener !== this) return
                clientListener?.onMessage(text)
            }

            override fun onClosed(webSocket: okhttp3.WebSocket, code: Int, reason: String) {
                if (clientWsListener !== this) return
                clientListener?.onDisconnected(reason)
            }

            override fun onFailure(webSocket: okhttp3.WebSocket, t: Throwable, response: Response?) {
                if (clientWsListener !== this) return
                clientListener?.onError(t.message ?: "Client error")
                // A failure is reported to the listener both as an error and as a disconnect.
                clientListener?.onDisconnected(t.message)
            }
        })

        return Result.success(Unit)
    }

    /**
     * clientWsListener is left set, but clearing clientListener turns any late callbacks from the
     * closed socket into no-ops.
     */
    override fun disconnect() {
        try {
            // 1000 is the WebSocket normal-closure code.
            clientSocket?.close(1000, "bye")
        } catch (_: Throwable) {}
        clientSocket = null
        clientListener = null
    }

    override fun send(text: String): Result<Unit> {
        // If hosting, broadcast to all clients (ignore is fine).
        if (hostServer != null) {
            hostClients.forEach {
                try { it.send(text) } catch (_: Throwable) {}
            }
            // Succeeds whenever hosting, even with no clients connected or when individual sends
            // throw.
            return Result.success(Unit)
        }

        val ws = clientSocket ?: return Result.failure(IllegalStateException("Not connected"))
        // OkHttp returns false when the message cannot be queued, for example after the socket is
        // closing.
        val ok = ws.send(text)
        return if (ok) Result.success(Unit) else Result.failure(IllegalStateException("Send failed"))
    }

    private fun getLocalIpV4(context: Context): String? {
        // Prefer connectivity manager active network when available.
        try {
            // On API 31 and above, takes the active network's first non-loopback IPv4 link
            // address. A blank result falls through to the interface scan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val active = cm?.activeNetwork
                val lp = cm?.getLinkProperties(active)
                val addr = lp?.linkAddresses
                    ?.firstOrNull { !it.address.isLoopbackAddress && it.address is Inet4Address }
                    ?.address
                    ?.hostAddress
                if (!addr.isNullOrBlank()) return addr
            } else {
                @Suppress("DEPRECATION")
                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                @Suppress("DEPRECATION")
                val intIp = wm?.connectionInfo?.ipAddress ?: 0
                if (intIp != 0) return intToIp(intIp)
            }
        } catch (_: Throwable) {
            // fall through
        }

        // Fallback: scan interfaces.
        try {
            val ifs = Collections.list(NetworkInterface.getNetworkInterfaces())
            ifs.forEach { ni ->
                val addrs = Collections.list(ni.inetAddresses)
                addrs.forEach { a ->
                    if (!a.isLoopbackAddress && a.hostAddress?.contains(":") == false) {
                        return a.hostAddress
                    }
                }
            }
        } catch (_: Throwable) {}
        return null
    }

    /**
     * The low byte becomes the first octet, so 0x0101A8C0 turns into 192.168.1.1.
     */
    private fun intToIp(ip: Int): String {
        val b1 = ip and 0xFF
        val b2 = ip shr 8 and 0xFF
        val b3 = ip shr 16 and 0xFF
        val b4 = ip shr 24 and 0xFF
        return "$b1.$b2.$b3.$b4"
    }
}
