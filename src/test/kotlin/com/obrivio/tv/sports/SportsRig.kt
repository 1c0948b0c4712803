package com.obrivio.tv.sports

import com.obrivio.stubs.SportsServer
import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.guide.TvGuideEpgManager
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The lineup and guide the sports tests run on: an NBA game live now on two channels, one later today,
 * one that finished this morning, and a news channel. Times are relative to now.
 */
object SportsRig {
    const val LIVE = "NBA: Los Angeles Lakers vs Boston Celtics"
    const val LATER = "NBA: Oklahoma City Thunder vs Golden State Warriors"
    const val DONE = "NBA: New York Knicks vs Miami Heat"
    const val MIN = 60_000L

    val sports1 = XtreamChannel(id = "201", name = "Stub Sports", streamId = "201", playableUrl = "http://127.0.0.1:9/live/demo/demo/201.ts")
    val sports2 = XtreamChannel(id = "202", name = "Stub Sports Two", streamId = "202", playableUrl = "http://127.0.0.1:9/live/demo/demo/202.ts")
    val news = XtreamChannel(id = "101", name = "Stub News One", streamId = "101", playableUrl = "http://127.0.0.1:9/live/demo/demo/101.ts")

    fun seed(now: Long = System.currentTimeMillis()): Long {
        val ctx = RuntimeEnvironment.getApplication()
        LiveChannelSnapshot.set(listOf(sports1, sports2, news))
        fun p(title: String, startMin: Long, lenMin: Long, cat: String = "Sports") =
            TvGuideEpgManager.GuideProgram(title, "$title, live.", now + startMin * MIN, now + (startMin + lenMin) * MIN, category = cat)
        val db = EpgDatabase.get(ctx)
        db.upsertChannel("201", listOf(p(DONE, -300, 150), p(LIVE, -60, 150), p(LATER, 90, 150)), now)
        db.upsertChannel("202", listOf(p(LIVE, -60, 150)), now)
        db.upsertChannel("101", listOf(p("World Report", -30, 60, "News")), now)
        return now
    }

    /**
     * The sports stand-in as the app reaches it: https on port 443 of 127.0.0.1 (build/hosts maps ESPN's and
     * TheSportsDB's names there), with a certificate for both names that this JVM trusts. Null when port 443
     * can't be bound here.
     */
    fun sportsFeeds(): SportsServer? {
        if (runCatching { ServerSocket(443).close() }.isFailure) return null
        val dir = File("target/sports-tls").apply { mkdirs() }
        val ks = File(dir, "sports.p12"); val cer = File(dir, "sports.cer"); val trust = File(dir, "trust.p12")
        if (!trust.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            fun run(vararg a: String) = check(ProcessBuilder(keytool, *a).inheritIO().start().waitFor() == 0)
            ks.delete(); cer.delete()
            run("-genkeypair", "-alias", "sports", "-keyalg", "RSA", "-validity", "30", "-dname", "CN=site.api.espn.com",
                "-ext", "SAN=dns:site.api.espn.com,dns:www.thesportsdb.com", "-storetype", "PKCS12", "-keystore", ks.path, "-storepass", PASS)
            run("-exportcert", "-alias", "sports", "-keystore", ks.path, "-storepass", PASS, "-file", cer.path)
            run("-importcert", "-noprompt", "-alias", "sports", "-file", cer.path, "-keystore", trust.path, "-storetype", "PKCS12", "-storepass", PASS)
        }
        System.setProperty("javax.net.ssl.trustStore", trust.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(KeyStore.getInstance("PKCS12").apply { trust.inputStream().use { load(it, PASS.toCharArray()) } }) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
        return SportsServer("127.0.0.1", 443, File("stubs/data")).apply { secure(ks, PASS); start(5_000, false) }
    }

    private const val PASS = "stubpass"
}
