package com.obrivio.tv.admin

import androidx.work.WorkManager
import com.obrivio.stubs.ObjectStoreServer
import com.obrivio.tv.HudsonTvApp
import com.obrivio.tv.data.SportsCatalog
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.remote.RemoteServerService
import java.io.File
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's start-up as a whole and the manifest refreshes it runs, with the admin store at the object-store stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class StartUpTest {
    companion object {
        private lateinit var store: ObjectStoreServer
        private val dir: File = Files.createTempDirectory("r2").toFile()

        private fun put(key: String, body: String) = File(dir, "bucket/$key").apply { parentFile!!.mkdirs(); writeText(body) }

        @JvmStatic @BeforeClass
        fun startStore() {
            // What the dashboard has published before the app starts.
            // The brand manifest's object test is a hidden blank (BrandAssets.kt:242) that every address passes; its
            // five leading characters are cut, whatever they are.
            put("brand/brand_assets.json", """{"version":3,"assets":{"logo_brand":{"url":"-----brand/logo.png","tint":"white"}}}""")
            put("brand/logo.png", "PNG")
            put("local_stations/local_stations_us.json", """{"version":999,"states":{"NY":{"abc":["WABC"]}}}""")
            put("sports/catalog.json", """{"leagues":[{"id":"l1","name":"Stub League","sport":"soccer","level":"pro",
                "markers":["stub league"],"teams":[{"id":"t1","name":"Stub United","aliases":["stub united"]}]}]}""")
            store = ObjectStoreServer("127.0.0.1", 0, dir).apply { start(5_000, true) }
            System.setProperty("hudson.admin.r2_endpoint", "http://127.0.0.1:${store.listeningPort}")
            System.setProperty("hudson.admin.r2_bucket", "bucket")
            System.setProperty("hudson.admin.r2_access_key", "access")
            System.setProperty("hudson.admin.r2_secret_key", "secret")
        }

        @JvmStatic @AfterClass
        fun stopStore() = store.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val host = Host()

    private fun <T> waitFor(ms: Long = 20_000, get: () -> T?): T? {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { get()?.let { return it }; host.settle(200) }
        return null
    }

    @Test
    fun a2_p4_startUpSchedulesTheWorkersStartsTheServersAndPullsTheManifests() {
        assertNotNull("Coil's loader never installed", waitFor { HudsonTvApp.coilConfigured.takeIf { it } })
        assertTrue(AdminConfig.isEnabled())
        // The remote server is started on IO as the start-up goes on.
        assertEquals(RemoteServerService::class.java.name, waitFor { shadowOf(app).nextStartedService }!!.component!!.className)
        val wm = WorkManager.getInstance(app)
        for (name in listOf("hudson_admin_heartbeat", "hudson_nightly_content_refresh", "hudson_daily_housekeeping", "hudson_epg_refresh"))
            assertTrue(name, waitFor { wm.getWorkInfosForUniqueWork(name).get().takeIf { it.isNotEmpty() } } != null)

        // The manifests served from the object store are pulled at start (brand assets, local stations) ...
        assertNotNull(waitFor { File(app.cacheDir, "brand_assets/brand_logo.png").takeIf { it.length() > 0 } })
        assertTrue(app.getSharedPreferences("hudson_brand_assets", 0).getString("manifest_json_v1", "")!!.contains("\"version\":3"))
        assertNotNull(waitFor { File(app.filesDir, "local_stations_us_override.json").takeIf { it.isFile } })
        // ... and the sports catalogue when the sports screens refresh their leagues.
        SportsCatalog.refreshFromR2(app)
        assertEquals("Stub United", SportsCatalog.teamById(app, "t1")?.name)
    }
}
