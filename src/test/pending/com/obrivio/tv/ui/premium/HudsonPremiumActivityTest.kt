package com.obrivio.tv.ui.premium

// Waits here, out of the test build, until ui/premium/HudsonPremiumActivity.kt comes off
// build/not-built.txt (it needs NavigationRouter, ProfilesStore, MergedLiveCatalog, WhatsNewManager and
// HomeTour to build, and they need the TvBox home, the provider repository and the watch-party manager);
// then it moves to src/test/kotlin/com/obrivio/tv/ui/premium/.

import android.content.Intent
import android.view.KeyEvent
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The Premium home (B3, B6, D4, F8, F9, F11, F12). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class HudsonPremiumActivityTest {
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()

    private fun home(): HudsonPremiumActivity {
        GuideCacheStore(app).put(emptyList(), listOf(
            XtreamChannel(id = "1", name = "News One", streamId = "1", num = 1),
            XtreamChannel(id = "2", name = "Sports Two", streamId = "2", num = 2),
        ))
        val intent = Intent().putExtra(HudsonPremiumActivity.EXTRA_SKIP_WHO_WATCHING, true)
            .putExtra(HudsonPremiumActivity.EXTRA_PREVIEW_MODE, true)
            .putExtra(HudsonPremiumActivity.EXTRA_TUNE_STREAM_ID, "2")
        val a = host.start(HudsonPremiumActivity::class.java.name, intent) as HudsonPremiumActivity
        host.settle(500)
        return a
    }

    @Test fun tunesTheAskedChannelAndZapsWithTheStrip() {
        val a = home()
        assertEquals("Sports Two", a.channels[a.channelIndex].name)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals("News One", a.channels[a.channelIndex].name)
        assertEquals("1", AppPreferences.get(app).lastChannelId)
    }

    @Test fun eachPanelRouteShowsItsPanelAndLiveClosesIt() {
        val a = home()
        for ((route, type) in listOf(
            PremiumRoute.CONTINUE to PremiumContinueView::class.java,
            PremiumRoute.MY_STUFF to PremiumMyStuffView::class.java,
            PremiumRoute.SEARCH to PremiumSearchView::class.java,
            PremiumRoute.MULTIVIEW to PremiumMultiviewView::class.java,
            PremiumRoute.SPORTS to PremiumPlaceholderView::class.java,
        )) {
            a.openRoute(route)
            host.settle(100)
            assertEquals(route, a.activeRoute)
            assertTrue(type.isInstance(a.findViewById<android.widget.FrameLayout>(com.obrivio.tv.R.id.premContentHost).getChildAt(0)))
        }
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(PremiumRoute.LIVE, a.activeRoute)
    }

    @Test fun guideOpensFromLiveOptionsAndBackClosesIt() {
        val a = home()
        a.openGuide()
        host.settle(300)
        val guideHost = a.findViewById<android.widget.FrameLayout>(com.obrivio.tv.R.id.premGuideHost)
        assertTrue(guideHost.getChildAt(0) is com.obrivio.tv.ui.premium.guide.PremiumGuideView)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(0, guideHost.childCount)
    }

    @Test fun switchMenuStoresTheChosenHomeStyle() {
        AppPreferences.get(app).homeStyle = "tvbox"
        val a = home()
        a.openRoute(PremiumRoute.SWITCH_MENU)
        host.settle(200)
        a.currentFocus!!.performClick()
        assertEquals("premium", AppPreferences.get(app).homeStyle)
    }

    @Test fun weatherRouteOpensTheWeatherScreenWithNoServiceSet() {
        val a = home()
        a.openRoute(PremiumRoute.WEATHER)
        val next = org.robolectric.Shadows.shadowOf(a).nextStartedActivity
        assertEquals(PremiumWeatherActivity::class.java.name, next.component!!.className)
    }
}
