// Starts the stand-ins for the app's outside servers (IPTV panel, realtime database, TMDB, object store, Govee cloud, household portal, trailer worker) on this machine.
package com.obrivio.stubs

import java.io.File

/**
 * `StubsMain --data <dir> [--host 127.0.0.1] [--panel-port 8901] [--rtdb-port 8902] [--tmdb-port 8903]
 * [--r2-port 8904] [--r2-dir <dir>] [--govee-port 8905] [--portal-port 8906] [--sports-port 8907] [--trailers-port 8908] [--sports-keystore <file.p12> --sports-keystore-pass <pw>]`.
 * A port of 0 leaves that stand-in off. The object store keeps its objects as files under --r2-dir/<bucket>/<key>
 * (default target/stub-r2). With a keystore the sports stand-in speaks HTTPS (the app calls ESPN and TheSportsDB
 * over https at their own host names; the run maps those names to this machine and trusts the certificate).
 */
object StubsMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
        val data = File(opts["data"] ?: "stubs/data")
        val host = opts["host"] ?: "127.0.0.1"
        fun port(name: String, default: Int) = opts["$name-port"]?.toInt() ?: default
        val servers = listOfNotNull(
            port("panel", 8901).takeIf { it > 0 }?.let { "panel" to PanelServer(host, it, data) },
            port("rtdb", 8902).takeIf { it > 0 }?.let { "rtdb" to RtdbServer(host, it, data) },
            port("tmdb", 8903).takeIf { it > 0 }?.let { "tmdb" to TmdbServer(host, it, data) },
            port("r2", 8904).takeIf { it > 0 }?.let { "r2" to ObjectStoreServer(host, it, File(opts["r2-dir"] ?: "target/stub-r2")) },
            port("govee", 8905).takeIf { it > 0 }?.let { "govee" to GoveeServer(host, it, data) },
            port("portal", 8906).takeIf { it > 0 }?.let { "portal" to PortalServer(host, it, data) },
            port("trailers", 8908).takeIf { it > 0 }?.let { "trailers" to TrailerServer(host, it, data) },
            port("sports", 8907).takeIf { it > 0 }?.let { "sports" to SportsServer(host, it, data).apply {
                opts["sports-keystore"]?.let { ks -> secure(File(ks), opts["sports-keystore-pass"].orEmpty()) }
            } },
        )
        for ((name, server) in servers) {
            server.start(30_000, false)
            println("$name stand-in on ${if ((server as? SportsServer)?.isSecure == true) "https" else "http"}://$host:${server.listeningPort}/" + if (server is ObjectStoreServer) " (objects in ${server.dir.absolutePath})" else "")
        }
        Runtime.getRuntime().addShutdownHook(Thread { servers.forEach { it.second.stop() } })
    }
}
