package com.obrivio.tv.data

import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.host.Host
import com.obrivio.tv.host.workerParams
import com.obrivio.tv.ui.PlayerRig
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/** The nightly content refresh against the panel stand-in, and storage housekeeping. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class BackgroundWorkersTest {
    private lateinit var panel: PanelServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.get(app)

    /** Signs in to a fresh panel through a fresh ProviderRepository: the singleton kept an earlier test's (gone) application's settings, so the refresh asked that test's stopped panel. */
    @Before fun setUp() { panel = PlayerRig.startPanel() }

    @After fun tearDown() = panel.stop()

    /** Runs the refresh off the main thread, as WorkManager does, while the main looper serves the guide sweep's hops to Main. */
    private fun refresh(): ListenableWorker.Result {
        val run = Executors.newSingleThreadExecutor().submit<ListenableWorker.Result> { runBlocking { ContentRefreshWorker(app, workerParams()).doWork() } }
        while (!run.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return run.get()
    }

    /** Free space on the volume of filesDir, in MB (4 KB blocks). */
    private fun freeMb(mb: Int) = ShadowStatFs.registerStats(app.filesDir, mb * 256 * 2, mb * 256, mb * 256)

    @Test
    fun p1_refreshWritesTheMovieAndSeriesCachesFromThePanel() {
        freeMb(2000)
        prefs.lastContentRefreshMs = 0L
        val result = refresh()
        assertEquals(ListenableWorker.Result.success(), result)
        val movies = VodCacheStore(app).load("movies")!!.items.map { it.name }
        assertTrue(movies.toString(), "The Long Road" in movies)
        assertTrue(VodCacheStore(app).load("series")!!.items.isNotEmpty())
        assertTrue(prefs.lastContentRefreshMs > 0L)
        // No guide was cached (as after a credentials change clears it): the refresh builds it
        assertTrue(GuideCacheStore(app).get()?.channels.orEmpty().isNotEmpty())
    }

    /** After the server changes, the old server's catalog read as last known is not served as this server's cache. */
    @Test
    fun p1_lastKnownCatalogOfAnotherServerIsNotServedAsCurrent() {
        // Robolectric's disk reports no free space, and the app's launch-time housekeeping (on IO) then evicts the VOD cache.
        freeMb(2000)
        prefs.serverFingerprint = "old"
        VodCacheStore(app).save("movies", emptyList(), listOf(VodItem(id = "1", name = "Old Film", categoryId = "c")))
        prefs.serverFingerprint = "new"
        assertEquals("Old Film", VodCacheStore(app).loadLastKnown("movies")!!.items.single().name)
        assertNull(VodCacheStore(app).load("movies"))
    }

    @Test
    fun p2_criticalSpaceEvictsEveryRebuildableCacheAndSchedulesARebuild() {
        val files = app.filesDir
        val doomed = listOf(File(files, "a.tmp"), File(files, "guide_cache_v2.json"), File(files, "vod_cache_movies_v2.json"),
            File(files, "vod_per_provider_p1.json"), File(app.cacheDir, "coil_image_cache/img"), File(files, "row_cache/r1"))
        doomed.forEach { it.parentFile!!.mkdirs(); it.writeText("x") }
        prefs.lastContentRefreshMs = 1L
        freeMb(100)
        assertEquals(ListenableWorker.Result.success(), runBlocking { HousekeepingWorker(app, workerParams()).doWork() })
        assertEquals(emptyList<File>(), doomed.filter { it.exists() })
        assertEquals(0L, prefs.lastContentRefreshMs)
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("hudson_content_refresh_now").get().isEmpty())
    }

    @Test
    fun p2_lowSpaceBeforeARefreshClearsImageAndRowCachesButKeepsTheGuide() {
        val guide = File(app.filesDir, "guide_cache_v2.json").apply { writeText("{}") }
        val image = File(app.cacheDir, "coil_image_cache/img").apply { parentFile!!.mkdirs(); writeText("x") }
        freeMb(500)
        assertTrue(StorageHousekeeper.ensureHeadroom(app))
        assertFalse(image.exists())
        assertTrue(guide.exists())
    }
}
