package com.obrivio.tv.remote

import android.view.View
import com.obrivio.stubs.ObjectStoreServer
import com.obrivio.tv.R
import com.obrivio.tv.admin.AdminConfig
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.FavoritesSyncManager
import com.obrivio.tv.data.HouseholdProfileSync
import com.obrivio.tv.data.ProfileStateBackup
import com.obrivio.tv.data.VodFavoritesSyncManager
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.data.VodProgressSyncManager
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.ProfilesStore
import com.obrivio.tv.ui.tvbox.AccountInfoActivity
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Profile sync and backup and the cloud sync of favourites and progress, over the object store stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class CloudSyncTest {
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.get(app)
    /**
     * Port 0 picks a free port; a new temporary directory per test instance keeps one test's
     * uploads out of another's.
     */
    private val store = ObjectStoreServer("127.0.0.1", 0, Files.createTempDirectory("r2").toFile()).apply { start(5_000, true) }

    @Before
    fun pointAtTheStore() {
        System.setProperty("hudson.admin.r2_endpoint", "http://127.0.0.1:${store.listeningPort}")
        System.setProperty("hudson.admin.r2_bucket", "hudson")
        System.setProperty("hudson.admin.r2_access_key", "access")
        System.setProperty("hudson.admin.r2_secret_key", "secret")
        AdminConfig.enabled = true
        prefs.baseUrl = "http://127.0.0.1:8901"
        prefs.username = "demo"
        prefs.password = "demo"
    }

    @After
    fun stop() {
        // Only the four store properties are cleared; AdminConfig.enabled stays true.
        listOf("endpoint", "bucket", "access_key", "secret_key").forEach { System.clearProperty("hudson.admin.r2_$it") }
        store.stop()
    }

    @Test fun k4_syncProfilesBringsBackABackedUpProfileWithItsLists() {
        ProfilesStore.addProfile(app, "Grandma")
        // commit writes synchronously, so the backup on the next line sees the list.
        app.getSharedPreferences("hudson_tv_prefs_profile_grandma", 0).edit().putString("movie_favorites", "11|12").commit()
        assertTrue(runBlocking { ProfileStateBackup.backupAllProfiles(app) })
        // This TV loses the profile (another TV of the account, or a reinstall) and syncs from the settings hub.
        ProfilesStore.deleteProfile(app, "Grandma")
        // The profile's own preferences file is emptied too, so the "11|12" asserted later can
        // only come from the backup.
        app.getSharedPreferences("hudson_tv_prefs_profile_grandma", 0).edit().clear().commit()
        // Host.start returns null when no activity is left on screen, hence the non-null
        // assertion.
        val a = host.start(AccountInfoActivity::class.java.name)!!
        a.findViewById<View>(R.id.accountNavSyncProfiles).performClick()
        // Three seconds of looper time let the sync's background work and its callbacks on the
        // main thread finish.
        host.settle(3_000)
        assertTrue(ProfilesStore.getProfiles(app).any { it.name == "Grandma" })
        assertEquals("11|12", app.getSharedPreferences("hudson_tv_prefs_profile_grandma", 0).getString("movie_favorites", ""))
        // Marked new for the pickers, whether the button's merge or the app's own launch sync ran first.
        assertTrue(HouseholdProfileSync.isNewProfile(app, "Grandma"))
    }

    @Test fun k8_favouritesAndProgressPushedByOneInstallComeBackOnTheNextLaunch() = runBlocking {
        prefs.replaceChannelFavoriteIdsSilently(listOf("101", "102"))
        prefs.bulkReplaceMovieFavoriteIdsSilently(listOf("m7"))
        // A position of 60 000 ms in a 600 000 ms title: one tenth watched.
        VodProgressStore(app).saveProgress("m7", 60_000, 600_000)
        FavoritesSyncManager.pushNow(app)
        VodFavoritesSyncManager.pushNow(app)
        VodProgressSyncManager.pushNow(app)
        // A fresh install on the same account: empty lists, then the home's launch sync.
        prefs.replaceChannelFavoriteIdsSilently(emptyList())
        prefs.bulkReplaceMovieFavoriteIdsSilently(emptyList())
        // The progress store's preferences file is cleared directly, so only the pulled copy can
        // bring the position back.
        app.getSharedPreferences("hudson_vod_progress", 0).edit().clear().commit()
        FavoritesSyncManager.maybePullOnLaunch(app)
        VodFavoritesSyncManager.maybePullOnLaunch(app)
        VodProgressSyncManager.maybePullOnLaunch(app)
        host.settle(3_000)
        assertEquals(listOf("101", "102"), prefs.channelFavoriteIds)
        assertEquals(listOf("m7"), prefs.movieFavoriteIds)
        assertEquals(60_000L, VodProgressStore(app).getProgress("m7")?.positionMs)
    }

    @Test fun k8_aFavouritesPushThatFailsIsQueuedAndSentByTheRetry() = runBlocking {
        // An endpoint with no store behind it, so this push fails.
        System.setProperty("hudson.admin.r2_endpoint", "http://127.0.0.1:1")
        prefs.replaceChannelFavoriteIdsSilently(listOf("101"))
        FavoritesSyncManager.pushNow(app)
        // The store is reachable again before the retry, which must send what the failed push
        // queued.
        System.setProperty("hudson.admin.r2_endpoint", "http://127.0.0.1:${store.listeningPort}")
        FavoritesSyncManager.retryPendingIfAny(app)
        host.settle(2_000)
        // single fails unless exactly one favorites.json exists anywhere under the store's
        // directory, so it proves that the retry wrote the file once.
        val pushed = store.dir.walk().single { it.name == "favorites.json" }
        assertEquals("[\"101\"]", org.json.JSONObject(pushed.readText()).getJSONArray("rawIds").toString())
    }
}
