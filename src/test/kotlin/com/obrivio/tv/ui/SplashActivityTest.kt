package com.obrivio.tv.ui

import androidx.work.WorkManager
import com.obrivio.tv.HudsonTvApp
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The start: HudsonTvApp, the splash and its routes, from the manifest's launcher as a TV starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SplashActivityTest {
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.get(app)

    private fun until(ms: Long = 10_000, what: String, cond: () -> Boolean) {
        var t = 0L
        while (!cond() && t < ms) { host.settle(100); t += 100 }
        assertTrue("timed out: $what", cond())
    }

    /** A fresh install: the app starts its workers, the splash skips on a key and opens the home in preview. */
    @Test fun freshInstallStartsAndOpensTheHomeInPreview() {
        assertTrue(app is HudsonTvApp)
        prefs.homeStyle = "classic"
        assertTrue(host.start(null) is SplashActivity)
        host.step("--key", "ENTER")
        until(what = "home") { host.current is HomeActivity }
        assertTrue(host.current!!.intent.getBooleanExtra(SplashActivity.EXTRA_PREVIEW_MODE, false))
        val wm = WorkManager.getInstance(app)
        until(what = "workers scheduled") {
            listOf("hudson_epg_refresh", "hudson_nightly_content_refresh", "hudson_daily_housekeeping")
                .all { wm.getWorkInfosForUniqueWork(it).get().isNotEmpty() }
        }
    }

    /** Credentials stored: the splash goes to the profile picker, or straight home when the picker is off. */
    @Test fun storedCredentialsGoToTheProfilePickerOrTheHome() {
        prefs.homeStyle = "classic"
        prefs.baseUrl = "http://127.0.0.1:9"
        prefs.username = "demo"
        prefs.password = "demo"
        prefs.showWhosWatchingOnLaunch = true
        host.start(null)
        host.step("--key", "ENTER")
        until(what = "picker") { host.current is ProfilePickerActivity }
        assertTrue(prefs.onboardingComplete)

        prefs.showWhosWatchingOnLaunch = false
        val again = Host()
        again.start(null)
        again.step("--key", "ENTER")
        var t = 0
        while (again.current !is HomeActivity && t++ < 100) again.settle(100)
        assertEquals(HomeActivity::class.java, again.current?.javaClass)
        assertTrue(again.current!!.intent.getBooleanExtra("hudson.extra.SKIP_WHO_WATCHING", false))
    }
}
