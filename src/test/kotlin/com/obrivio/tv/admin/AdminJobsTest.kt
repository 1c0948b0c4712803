package com.obrivio.tv.admin

import android.content.Intent
import android.widget.TextView
import androidx.work.ListenableWorker
import com.obrivio.stubs.ObjectStoreServer
import com.obrivio.stubs.RtdbServer
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.host.Host
import com.obrivio.tv.host.workerParams
import com.obrivio.tv.ui.SettingsActivity
import com.obrivio.tv.ui.SparkHomeActivity
import com.obrivio.tv.ui.remote.CrashJournal
import com.obrivio.tv.ui.tvbox.TvBoxHomeActivity
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The admin side as HudsonTvApp starts it, its settings pointing at the object-store and database stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class AdminJobsTest {
    companion object {
        private lateinit var store: ObjectStoreServer
        private lateinit var db: RtdbServer
        private val dir: File = Files.createTempDirectory("r2").toFile()
        private val handlerBeforeApp: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        @JvmStatic @BeforeClass
        fun startStandIns() {
            store = ObjectStoreServer("127.0.0.1", 0, dir).apply { start(5_000, true) }
            db = RtdbServer("127.0.0.1", 0, null).apply { start(5_000, true) }
            System.setProperty("hudson.admin.r2_endpoint", "http://127.0.0.1:${store.listeningPort}")
            System.setProperty("hudson.admin.r2_bucket", "bucket")
            System.setProperty("hudson.admin.r2_access_key", "access")
            System.setProperty("hudson.admin.r2_secret_key", "secret")
            System.setProperty("hudson.wp.db_url", "http://127.0.0.1:${db.listeningPort}")
        }

        @JvmStatic @AfterClass
        fun stopStandIns() {
            store.stop(); db.stop()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val host = Host()
    private val id get() = DeviceIdentity.getDeviceId(app)

    /**
     * The next test's app starts as on a fresh install: CrashJournal installs once per process and otherwise keeps
     * this app's handler (writing into this app's files), and DeviceIdentity keeps this app's id (whose logs and
     * heartbeat stay in the shared bucket).
     */
    @After
    fun freshAppNext() {
        Thread.setDefaultUncaughtExceptionHandler(handlerBeforeApp)
        ReflectionHelpers.setStaticField(CrashJournal::class.java, "installed", false)
        ReflectionHelpers.setStaticField(DeviceIdentity::class.java, "cachedId", null)
    }

    private fun <T> waitFor(ms: Long = 20_000, get: () -> T?): T? {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { get()?.let { return it }; host.settle(200) }
        return null
    }

    private fun stored(prefix: String): List<File> =
        File(dir, "bucket/$prefix").walk().filter { it.isFile }.toList()

    private fun guideWithOneChannel() = GuideCacheStore(app).put(
        listOf(XtreamCategory(id = "1", name = "News")),
        listOf(XtreamChannel(id = "101", name = "Stub News One", streamId = "101", categoryId = "1")),
    )

    @Test
    fun m1_m5_heartbeatLogsCrashesTelemetryAndCatalogLandInTheObjectStore() {
        // The app's own start-up loop writes the heartbeat.
        val hb = waitFor { File(dir, "bucket/" + AdminConfig.heartbeatKey(id)).takeIf { it.isFile }?.readText() }
        assertNotNull("no heartbeat written", hb)
        assertEquals(id, JSONObject(hb!!).getString("deviceId"))

        // A crash goes into the journal through the installed handler and ships on the next start's upload.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker-x"), IllegalStateException("boom"))
        CrashJournal.uploadPendingCrashes(app)
        val crash = stored("diagnostics/crashes/$id").single()
        assertEquals("boom", JSONObject(crash.readText()).getJSONObject("exception").getString("message"))

        // The heartbeat worker ships the buffered admin log, channel health and the channel catalogue.
        guideWithOneChannel()
        ChannelHealthTracker.recordError("Stub News One", "HTTP_404")
        assertEquals(ListenableWorker.Result.success(), runBlocking { AdminHeartbeat(app, workerParams()).doWork() })
        assertTrue(stored("devices/$id/logs").single().readText().contains("APP_CRASHED"))
        assertTrue(File(dir, "bucket/channel-health/$id.json").readText().contains("Stub News One"))
        assertEquals(1, JSONObject(File(dir, "bucket/catalog/$id/channels.json").readText()).getInt("count"))

        // Telemetry goes up when the default home starts, then waits 20 h.
        host.start(TvBoxHomeActivity::class.java.name, Intent().putExtra(TvBoxHomeActivity.EXTRA_SKIP_WHO_WATCHING, true))
        assertNotNull(waitFor { stored("users/$id/telemetry").singleOrNull() })
    }

    @Test
    fun m2_commandsFromTheDatabaseAndTheObjectStoreAreCarriedOut() {
        AppPreferences.get(app).homeStyle = "spark"
        guideWithOneChannel()
        host.start(SparkHomeActivity::class.java.name)
        host.settle(1500)
        // The dashboard's mailbox in the realtime database: the push listener hears it and the poll carries it out.
        val fb = FirebaseRtdbTransport(System.getProperty("hudson.wp.db_url")!!)
        runBlocking {
            fb.put("admin/devices/$id/commands/c1", JSONObject().put("cmdType", "TUNE_CHANNEL")
                .put("params", JSONObject().put("streamId", "101")))
        }
        val tuned = waitFor { host.current?.intent?.getStringExtra("extra_channel_id") }
        assertEquals("101", tuned)
        assertTrue(runBlocking { fb.get("admin/devices/$id/ack/c1") }!!.getBoolean("ok"))
        assertNull(runBlocking { fb.get("admin/devices/$id/commands") })
        // The same poll publishes the device's live state for the dashboard.
        assertTrue(runBlocking { fb.get("admin/devices/$id/state") }!!.getBoolean("online"))

        // Back on the home (which takes the commands while it is in front), the object-store queue, drained by the
        // heartbeat worker: a command without its destination stays queued.
        host.current!!.finish()
        host.settle(500)
        val key = AdminConfig.commandsKey(id)
        R2Helper.putObject(key, """{"commands":[{"id":"n1","cmdType":"NAVIGATE","params":{"destination":"settings"}},
            {"id":"n2","cmdType":"NAVIGATE","params":{}}]}""")
        runBlocking { AdminHeartbeat(app, workerParams()).doWork() }
        assertNotNull(waitFor { host.current as? SettingsActivity })
        val left = JSONObject(R2Helper.getObject(key)!!).getJSONArray("commands")
        assertEquals(1, left.length())
        assertEquals("n2", left.getJSONObject(0).getString("id"))
    }

    /** The operator's broadcast ticker in the database shows on the TvBox home as it resumes. */
    @Test
    fun m7_tickerInTheDatabaseShowsOnTheTvBoxHome() {
        runBlocking {
            FirebaseRtdbTransport(System.getProperty("hudson.wp.db_url")!!).put("admin/broadcast/ticker",
                JSONObject().put("text", "Maintenance at 2am").put("issuedAt", java.time.Instant.now().toString()))
        }
        val home = host.start(TvBoxHomeActivity::class.java.name, Intent().putExtra(TvBoxHomeActivity.EXTRA_SKIP_WHO_WATCHING, true))!!
        assertNotNull(waitFor { home.findViewById<TextView>(R.id.tvboxInfoTicker)?.text?.toString()?.takeIf { it == "Maintenance at 2am" } })
    }
}
