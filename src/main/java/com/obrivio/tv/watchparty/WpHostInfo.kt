/*
 * Describes a watch-party host found on the LAN, and builds its HLS playlist and chat WebSocket
 * URLs from its ip and ports.
 */
package com.obrivio.tv.watchparty

data class WpHostInfo(
    val name: String,
    val ip: String,
    val proxyPort: Int = WatchPartyHost.PROXY_PORT,
    val chatPort: Int = WatchPartyHost.CHAT_PORT,
    val contentTitle: String = "",
    val viewerCount: Int = 0,
) {
    val proxyM3u8Url: String get() = "http://$ip:$proxyPort/stream.m3u8"
    val chatWsUrl: String get() = "ws://$ip:$chatPort"
}
