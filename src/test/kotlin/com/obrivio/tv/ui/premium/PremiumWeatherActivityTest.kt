/*
 * Starts the Premium weather activity under Robolectric with the TV qualifiers and reads its views
 * back through the generated view binding. The screen helper sets the weather base URL system
 * property and the stored ZIP before the start, then polls until the condition line has text. The
 * no-service test instead clears that property and stores a state. System properties and
 * AppPreferences are process-wide, so each test sets the values it depends on before it starts the
 * activity.
 */
package com.obrivio.tv.ui.premium

import android.view.View
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.databinding.ActivityPremiumWeatherBinding
import com.obrivio.tv.host.Host
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The Premium weather screen: the state and no alerts with no service set; the weather stand-in's place by ZIP. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class PremiumWeatherActivityTest {
    private val host = Host()

    private fun screen(zip: String): ActivityPremiumWeatherBinding {
        System.setProperty("hudson.weather.base_url", "https://weather.example")
        AppPreferences.get(RuntimeEnvironment.getApplication()).userZip = zip
        val a = host.start(PremiumWeatherActivity::class.java.name)!!
        // The binding is bound to the first child of the content frame, which is the root the
        // activity set, so the test reads the same views the activity fills.
        val b = ActivityPremiumWeatherBinding.bind((a.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0))
        var t = 0
        // Polls at most 50 times with 100 ms settles, about 5 s. The loop also ends on the
        // empty-result line, because that text is non-empty too, so callers must assert on content
        // rather than assume data arrived.
        while (b.premWxCond.text.isEmpty() && t++ < 50) host.settle(100)
        return b
    }

    /** stubs/data/weather.json: Boston (02108) snows, between its low and high of today, under a winter storm warning. */
    @Test fun fillsTheScreenWithTheWeatherOfTheUsersZip() {
        val b = screen("02108")
        assertEquals("Boston, MA", b.premWxCity.text.toString())
        assertEquals("Snow", b.premWxCond.text.toString())
        // The current temperature is only checked against today's low and high, 22 to 31, after
        // the degree sign is stripped; toInt throws if anything else is left.
        assertTrue(b.premWxTemp.text.toString().removeSuffix("°").toInt() in 22..31)
        assertEquals("Today  H 31°  L 22°", b.premWxHeroMeta.text.toString())
        assertTrue((b.premWxAlerts.getChildAt(0) as TextView).text.contains("Winter Storm Warning"))
        assertEquals(listOf(8, 5, 2), listOf(b.premWxHourly, b.premWxDaily, b.premWxStats).map { it.childCount })
        assertEquals("Humidity 71%", (b.premWxStats.getChildAt(0) as TextView).text.toString())
    }

    @Test fun aZipTheServiceDoesNotKnowShowsTheEmptyLine() {
        val b = screen("99999")
        assertEquals("No weather for this place", b.premWxCond.text.toString())
        assertEquals(0, b.premWxDaily.childCount)
    }

    @Test fun showsTheStateAndNoAlertsWithNoServiceSet() {
        System.clearProperty("hudson.weather.base_url")
        AppPreferences.get(RuntimeEnvironment.getApplication()).userState = "tx"
        val host = Host()
        val a = host.start(PremiumWeatherActivity::class.java.name)!!
        // Waits a fixed 300 ms instead of polling, so the asserts read whatever the screen shows
        // at that point.
        host.settle(300)
        val b = ActivityPremiumWeatherBinding.bind(a.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) })
        // The state was stored as lower-case "tx", and the screen is expected to show it
        // upper-cased.
        assertEquals("TX", b.premWxCity.text.toString())
        assertEquals(View.GONE, b.premWxAlerts.visibility)
        assertEquals(View.VISIBLE, b.premWxFull.visibility)
    }
}
