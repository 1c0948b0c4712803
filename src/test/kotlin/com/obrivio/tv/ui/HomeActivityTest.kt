package com.obrivio.tv.ui

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.app.AlertDialog
import com.obrivio.tv.admin.NavigationCommandBus
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.NotificationCenter
import com.obrivio.tv.data.NotificationSources
import com.obrivio.tv.data.NotificationStore
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs

/** The classic home in preview mode, as the splash opens it without an account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class HomeActivityTest {
    private val host = Host()

    private fun home() = host.start(HomeActivity::class.java.name, Intent()
        .putExtra(HomeActivity.EXTRA_SKIP_WHO_WATCHING, true)
        .putExtra(HomeActivity.EXTRA_PREVIEW_MODE, true)) as HomeActivity

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The menu lists its entries (the first ones on screen), and picking Live TV opens the live screen through the router. */
    @Test fun menuEntryOpensItsScreen() {
        val a = home()
        val texts = views(a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
        assertTrue(texts.toString(), texts.containsAll(listOf("Search", "Live TV", "DVR", "Movies")))
        assertEquals("Preview", a.subscriptionLine)
        val tile = views(a.window.decorView).first { (it as? TextView)?.text == "Live TV" }
        generateSequence(tile) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        host.settle(500)
        assertEquals(LiveTvActivity::class.java, host.current?.javaClass)
    }

    /** MENU opens the home's layout tuning editor only while "Layout Tuner (dev)" is on. */
    @Test fun menuOpensTheTuningEditorOnlyWithTheTunerOn() {
        val a = home()
        fun tuner() = host.windows().any { (root, _) -> views(root).any { (it as? TextView)?.text == "Home layout" } }
        host.step("--key", "MENU")
        assertTrue(!tuner())
        AppPreferences.get(a).layoutTunerEnabled = true
        host.step("--key", "MENU")
        assertTrue(tuner())
    }

    /** An admin NAVIGATE command on the bus is carried out by the resumed home. */
    @Test fun adminNavigateCommandOpensTheDestination() {
        home()
        NavigationCommandBus.post("NAVIGATE", mapOf("destination" to "account"))
        host.settle(500)
        assertEquals(WhoWatchingActivity::class.java, host.current?.javaClass)
    }

    /** A favourite movie whose title and poster the VOD cache holds shows in the dock, and picking it opens its details. */
    @Test fun favouriteMovieShowsInTheDockAndOpensItsDetails() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's disk reports no free space, and the app's housekeeping then evicts the VOD cache.
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000)
        AppPreferences.get(app).toggleMovieFavorite("101")
        VodCacheStore(app).save("movies", emptyList(), listOf(VodItem("101", "Night Train", "1", coverUrl = "http://127.0.0.1:9/p.jpg", containerExtension = "mkv")))
        val a = home()
        host.settle(500)
        val tile = views(a.window.decorView).first { (it as? TextView)?.text == "Night Train" }
        generateSequence(tile) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        host.settle(500)
        assertEquals(VodDetailsActivity::class.java, host.current?.javaClass)
        assertEquals("101", host.current!!.intent.getStringExtra("vod_id"))
    }

    /** The bell counts unread notifications from both stores, the remote reaches it beside the profile badge, it lists them, and opening it marks them read. */
    @Test fun bellCountsListsAndMarksNotificationsRead() {
        val app = RuntimeEnvironment.getApplication()
        NotificationSources.message(app, "Server maintenance tonight")
        val a = home()
        host.settle(300)
        val bell = views(a.window.decorView).first { (it as? TextView)?.text?.startsWith("🔔") == true } as TextView
        assertEquals("🔔 1", bell.text.toString())
        for (key in listOf("DPAD_RIGHT", "DPAD_RIGHT", "ENTER")) host.step("--key", key)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Server maintenance tonight", dialog.listView.adapter.getItem(0).toString().trim())
        assertEquals(0, NotificationStore.unreadCount(app) + NotificationCenter.unreadCount(app))
        assertEquals("🔔", bell.text.toString())
    }

    /** A recording named "Show - S01E02 - Pilot" shows in the inbox under its show's name. */
    @Test fun recordingNotificationShowsTheShowName() {
        val app = RuntimeEnvironment.getApplication()
        // Its recording service runs, as on a device, so the app's launch-time reconcile (on IO) keeps it.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo()
            .apply { service = ComponentName(app, com.obrivio.tv.ui.DVR.DvrRecordingService::class.java) }))
        com.obrivio.tv.ui.DVR.DvrStateStore.addActive(app, "r1", 1_000L, "Show - S01E02 - Pilot")
        assertEquals("Show", NotificationCenter.collect(app).first { it.id == "dvr:r1" }.subtitle)
    }

    /** WeatherManager reads the alerts of the ZIP's state from the weather stand-in (stubs/data/weather.json); the inbox lists them. */
    @Test fun inboxListsTheWeatherAlertsOfTheUsersPlace() {
        val app = RuntimeEnvironment.getApplication()
        System.setProperty("hudson.weather.base_url", "https://weather.example")
        AppPreferences.get(app).userZip = "10001"
        val a = home()
        var t = 0
        while (NotificationStore.unreadCount(app) == 0 && t++ < 50) host.settle(100)
        val bell = views(a.window.decorView).first { (it as? TextView)?.text?.startsWith("🔔") == true } as TextView
        bell.performClick()
        host.settle(300)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Flood Watch: heavy rain may flood low streets", dialog.listView.adapter.getItem(0).toString().trim())
    }
}
