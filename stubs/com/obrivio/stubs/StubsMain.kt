// Starts the stand-ins for the app's outside servers (IPTV panel, realtime database, TMDB, object store, Govee cloud, household portal, trailer worker) on this machine,
// and the front that answers at the fixed outside host names (NameFront).
package com.obrivio.stubs

import java.io.File

/**
 * `StubsMain --data <dir> [--host 127.0.0.1] [--panel-port 8901] [--rtdb-port 8902] [--tmdb-port 8903]
 * [--r2-port 8904] [--r2-dir <dir>] [--govee-port 8905] [--portal-port 8906] [--sports-port 8907] [--trailers-port 8908]
 * [--https-port 443] [--http-port 80]`.
 * A port of 0 leaves that stand-in off. The object store keeps its objects as files under --r2-dir/<bucket>/<key>
 * (default target/stub-r2). On the https and http ports the front answers for the outside servers' own host names
 * (the run maps them to this machine, build/hosts, and trusts target/stub-tls/trust.p12). "stand-ins ready" ends the start.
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
            port("r2", 8904).takeIf { it > 0 }?.let { "r2" to ObjectStoreServer(host, it, File(opts["r2-dir"] ?: "target/stub-r2"), data) },
            port("govee", 8905).takeIf { it > 0 }?.let { "govee" to GoveeServer(host, it, data) },
            port("portal", 8906).takeIf { it > 0 }?.let { "portal" to PortalServer(host, it, data) },
            port("trailers", 8908).takeIf { it > 0 }?.let { "trailers" to TrailerServer(host, it, data) },
            port("sports", 8907).takeIf { it > 0 }?.let { "sports" to SportsServer(host, it, data) },
        )
        for ((name, server) in servers) {
            server.start(30_000, false)
            println("$name stand-in on http://$host:${server.listeningPort}/" + if (server is ObjectStoreServer) " (objects in ${server.dir.absolutePath})" else "")
        }
        val front = NameFront(host, data, File(opts["r2-dir"] ?: "target/stub-r2")).start(port("https", 443), port("http", 80))
        println("front on ports ${port("https", 443)} (https) and ${port("http", 80)} (http) for ${front.sites.keys.sorted().joinToString(" ")}")
        Runtime.getRuntime().addShutdownHook(Thread { servers.forEach { it.second.stop() }; front.stop() })
        println("stand-ins ready")
    }
}
