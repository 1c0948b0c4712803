package com.obrivio.tv.watchparty.transport

/**
 * Abstraction over the watch-party wire modes:
 *  - Remote relay (WebSocket client)
 *  - Local host (WebSocket server on a given port)
 */
interface WatchPartyTransport {

    /**
     * Lifecycle and inbound-text callbacks. onMessage passes the text as received, so decoding it,
     * for example with WpMessages, is left to the caller.
     */
    interface Listener {
        fun onConnected()
        fun onDisconnected(reason: String?)
        fun onMessage(text: String)
        fun onError(error: String)
    }

    /** Connect to a remote relay at the given WebSocket URL. */
    fun connect(url: String, listener: Listener): Result<Unit>

    /** Host a local WebSocket relay on the given port. */
    fun startHost(port: Int, listener: Listener): Result<HostInfo>

    /** Stop hosting. */
    fun stopHost()

    /** Disconnect from the relay. */
    fun disconnect()

    /** Send a JSON message to the other side. */
    fun send(text: String): Result<Unit>

    data class HostInfo(val ip: String, val port: Int, val wsUrl: String)
}
