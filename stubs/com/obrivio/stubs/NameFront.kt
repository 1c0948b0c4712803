// Stand-in support: the front that answers at the outside servers' fixed host names (build/hosts points them at this
// machine) on 443 (TLS, with one certificate for all of them, made when first needed) and 80 (plain http), handing
// each request to the stand-in for its Host name.
package com.obrivio.stubs

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory

/**
 * The names and their stand-ins, each used as a request handler (not started on a port of its own). The runs trust
 * the certificate through `-Djavax.net.ssl.trustStore=target/stub-tls/trust.p12 -Djavax.net.ssl.trustStorePassword=stubpass`.
 */
class NameFront(private val host: String, dataDir: File, r2Dir: File, private val tlsDir: File = File("target/stub-tls")) {

    val sites: Map<String, StubServer> = run {
        val tmdb = TmdbServer(host, 0, dataDir)
        val sports = SportsServer(host, 0, dataDir)
        val trailers = TrailerServer(host, 0, dataDir)
        val files = SiteServer(host, 0, dataDir)
        val geo = GeoServer(host, 0, dataDir)
        val tvdb = TvdbServer(host, 0, dataDir)
        mapOf(
            "api.themoviedb.org" to tmdb, "image.tmdb.org" to tmdb,
            "site.api.espn.com" to sports, "www.thesportsdb.com" to sports,
            "developer-api.govee.com" to GoveeServer(host, 0, dataDir),
            "trailer-worker.example" to trailers, "trailers.media-worker.example" to trailers,
            "trailer-extractor.example" to trailers, "media-resolver.example" to trailers,
            "manifest-proxy.example" to files, "media-proxy.example" to files,
            "api.zippopotam.us" to geo, "ip-api.com" to geo, "ipinfo.io" to geo, "api.ipify.org" to geo,
            "api4.thetvdb.com" to tvdb, "artworks.thetvdb.com" to tvdb,
            "epg-feeds.example" to GuideFeedServer(host, 0, dataDir),
            "r2-proxy.example" to ObjectStoreServer(host, 0, r2Dir),
            "weather.example" to WeatherServer(host, 0, dataDir),
        )
    }

    private inner class Door(port: Int, private val scheme: String) : StubServer(host, port) {
        override fun serve(session: IHTTPSession): Response {
            val name = session.headers["host"].orEmpty().substringBefore(':').lowercase()
            val site = sites[name] ?: return text(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No stand-in for $name")
            session.headers["x-forwarded-proto"] = scheme
            return site.serve(session)
        }
    }

    private val doors = mutableListOf<StubServer>()

    /** Opens 443 (TLS) and 80; a port of 0 leaves that door shut. Daemon threads don't keep the JVM alive. */
    fun start(httpsPort: Int = 443, httpPort: Int = 80, daemon: Boolean = false): NameFront {
        if (httpsPort > 0) doors += Door(httpsPort, "https").apply {
            val keys = ensureCertificate(tlsDir, sites.keys.sorted())
            val ks = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD.toCharArray()) }
            makeSecure(fi.iki.elonen.NanoHTTPD.makeSSLSocketFactory(ks, kmf), null)
        }
        if (httpPort > 0) doors += Door(httpPort, "http")
        doors.forEach { it.start(30_000, daemon) }
        return this
    }

    fun stop() = doors.forEach { it.stop() }

    companion object {
        const val PASSWORD = "stubpass"

        /**
         * The key and certificate for [names] in `<dir>/stubs.p12` and the certificate alone in `<dir>/trust.p12`
         * (the runs' trust store), made with the JDK's keytool when missing or made for other names.
         */
        @Synchronized
        fun ensureCertificate(dir: File, names: List<String>): File {
            val keys = File(dir, "stubs.p12")
            val trust = File(dir, "trust.p12")
            val list = File(dir, "names.txt")
            if (keys.isFile && trust.isFile && list.isFile && list.readText() == names.joinToString("\n")) return keys
            dir.mkdirs()
            listOf(keys, trust, File(dir, "stubs.cer")).forEach { it.delete() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            fun run(vararg args: String) {
                val p = ProcessBuilder(keytool, *args).redirectErrorStream(true).start()
                val out = p.inputStream.bufferedReader().readText()
                check(p.waitFor() == 0) { "keytool ${args.first()}: $out" }
            }
            run("-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825", "-dname", "CN=stand-ins",
                "-ext", "SAN=" + names.joinToString(",") { "dns:$it" }, "-storetype", "PKCS12", "-keystore", keys.path, "-storepass", PASSWORD)
            run("-exportcert", "-alias", "stubs", "-keystore", keys.path, "-storepass", PASSWORD, "-file", File(dir, "stubs.cer").path)
            run("-importcert", "-noprompt", "-alias", "stubs", "-file", File(dir, "stubs.cer").path, "-storetype", "PKCS12",
                "-keystore", trust.path, "-storepass", PASSWORD)
            list.writeText(names.joinToString("\n"))
            return keys
        }
    }
}
